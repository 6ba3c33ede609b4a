package com.selredex.double_another.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.widget.RemoteViews;

import com.selredex.double_another.AppStartTest;
import com.selredex.double_another.CoreService;
import com.selredex.double_another.R;
import com.selredex.double_another.plugin.IPluginManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Client side: NotificationHelper.adjustNotification in a plugin process started as the app
 * starts it, for an app targeting below API 21 (whose custom views get wrapped).
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    private static final String MM = "com.tencent.mm";
    private static final int PLUGIN_LAYOUT = 0x7f030001;

    private static Notification notification(Application app, Icon smallIcon, RemoteViews content, RemoteViews big) {
        return new Notification.Builder(app, "chat").setSmallIcon(smallIcon)
                .setCustomContentView(content).setCustomBigContentView(big).build();
    }

    @After
    public void tearDown() throws Exception {
        AppStartTest.endPluginProcesses();
    }

    /** Two packages: the mapped icon with the badge, and the default icon as a fallback; views wrapped once. */
    @Test
    public void pluginNotificationsGetTheirIconBadgeAndWrappedViews() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String host = app.getPackageName();
        PackageInfo installed = new PackageInfo();
        installed.packageName = MM;
        shadowOf(app.getPackageManager()).installPackage(installed);
        IPluginManager pm = IPluginManager.Stub.asInterface(Robolectric.buildService(CoreService.class).create().get().onBind(new Intent()));
        // the router reserves :Plugin0 for a service of MM, whose process then starts
        ServiceInfo push = new ServiceInfo();
        push.packageName = push.processName = MM;
        push.name = MM + ".Push";
        pm.acquireService(push);
        AppStartTest.startPluginProcess(host + ":Plugin0", 4100);
        app.getApplicationInfo().targetSdkVersion = 19;

        // a known package, with a bitmap icon and views of another package, one of them already
        // wrapped; the wrapper is built under this process's name
        Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        RemoteViews own = new RemoteViews(host, PLUGIN_LAYOUT);
        RemoteViews wrapped = new RemoteViews(host, R.layout.notification_empty_layout);
        Notification mm = NotificationHelper.adjustNotification(app, MM,
                notification(app, Icon.createWithBitmap(bitmap), own, wrapped), false);
        assertEquals(R.drawable.mm_notifybar, mm.icon);
        // addSuperscript drew the badge on and scaled the 24 px icon by 1.5 (Robolectric's legacy
        // graphics, the only kind on every platform, keeps no pixels drawn on a Canvas)
        Bitmap badged = mm.getSmallIcon().getBitmap();
        assertEquals(36, badged.getWidth());
        assertEquals(36, badged.getHeight());
        assertSame(mm.getSmallIcon(), mm.extras.getParcelable(Notification.EXTRA_SMALL_ICON));
        assertEquals(MM, mm.extras.getString("com.selredex.msdocker.target.pkgname"));
        assertEquals(R.layout.notification_empty_layout, mm.contentView.getLayoutId());
        assertEquals(MM, mm.contentView.getPackage());
        Object add = ((List) ReflectionHelpers.getField(mm.contentView, "mActions")).get(0);
        assertEquals(R.id.empty, (int) ReflectionHelpers.getField(add, "mViewId"));
        assertSame(own, ReflectionHelpers.getField(add, "mNestedViews"));
        assertSame(wrapped, mm.bigContentView);

        // an unknown package whose icon cannot be loaded, with views built by this process and
        // framework views: the default icon, views kept
        RemoteViews local = new RemoteViews(MM, PLUGIN_LAYOUT);
        RemoteViews framework = new RemoteViews(MM, android.R.layout.simple_list_item_1);
        Notification chat = NotificationHelper.adjustNotification(app, "org.example.chat",
                notification(app, Icon.createWithResource("org.example.chat", 0x7f020001), local, framework), false);
        assertEquals(R.drawable.notification_default, chat.icon);
        assertEquals(Icon.TYPE_RESOURCE, chat.getSmallIcon().getType());
        assertEquals("org.example.chat", chat.getSmallIcon().getResPackage());
        assertEquals(R.drawable.notification_default, chat.getSmallIcon().getResId());
        assertSame(local, chat.contentView);
        assertSame(framework, chat.bigContentView);
    }
}
