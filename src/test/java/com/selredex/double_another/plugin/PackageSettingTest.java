package com.selredex.double_another.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.selredex.double_another.AppStartTest;
import com.selredex.double_another.CoreService;
import com.selredex.double_another.client.HookManager;
import com.selredex.double_another.service.DroidNotificationRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The manager side of plugin notifications and of the settings hook, reached the way
 * the plugin processes reach them: HookManager and PluginManager calling the CoreService's binder.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageSettingTest {

    private ServiceController<CoreService> coreService;

    @Before
    public void setUp() {
        coreService = Robolectric.buildService(CoreService.class).create();
    }

    @After
    public void tearDown() {
        coreService.destroy();
    }

    @Test
    public void notificationRecordsAreInsertedQueriedAndCancelledPerPackage() throws Exception {
        HookManager hook = HookManager.getInstance();
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager shadowNm = shadowOf(nm);
        int foreground = shadowNm.size();

        // Untagged notifications get local ids 1, 2...; a tagged one keeps its id and gets a unique tag.
        DroidNotificationRecord a5 = hook.insertNotification(null, 5, "com.a");
        DroidNotificationRecord a7 = hook.insertNotification(null, 7, "com.a");
        DroidNotificationRecord b5 = hook.insertNotification("t", 5, "com.b");
        assertEquals(1, a5.id);
        assertNull(a5.tag);
        assertEquals(2, a7.id);
        assertEquals(5, b5.id);
        assertEquals(Process.myPid() + "_com.b_t_5", b5.tag);
        for (DroidNotificationRecord r : new DroidNotificationRecord[]{a5, a7, b5}) {
            nm.notify(r.tag, r.id, new Notification());
        }

        // A plugin process gets the same record back through the binder.
        IPluginManager remote = IPluginManager.Stub.asInterface(
                AppStartTest.remote(coreService.get().onBind(new Intent())));
        DroidNotificationRecord again = remote.queryNotification(-1, "t", 5, "com.b");
        assertEquals(b5.id, again.id);
        assertEquals(b5.tag, again.tag);
        assertEquals(1, hook.queryNotification(null, 5, "com.a").id);
        // Another process posting the same package, id and tag gets a record of its own.
        assertEquals("4242_com.b_t_5", remote.insertNotification(4242, "t", 5, "com.b").tag);

        // Cancelling a package with no records changes nothing.
        hook.cancelNotification("com.none");
        assertEquals(foreground + 3, shadowNm.size());
        assertEquals(2, hook.queryNotification(null, 7, "com.a").id);

        // Cancelling com.a removes its posted notifications and its records; com.b keeps its own.
        hook.cancelNotification("com.a");
        assertEquals(foreground + 1, shadowNm.size());
        assertNotNull(shadowNm.getNotification(b5.tag, b5.id));
        assertEquals(3, hook.queryNotification(null, 5, "com.a").id);
        assertEquals(b5.tag, hook.queryNotification("t", 5, "com.b").tag);
    }

    @Test
    public void settingsTablesAreKeptPerUserAndTable() {
        PluginManager manager = PluginManager.getInstance();
        manager.setSystemSettingToTable(0, 0, "font_scale", "1.5");
        manager.setSystemSettingToTable(0, 2, "font_scale", "2.0");
        manager.setSystemSettingToTable(1, 0, "font_scale", "3.0");
        assertEquals("1.5", manager.getSystemSettingFromTable(0, 0, "font_scale"));
        assertEquals("2.0", manager.getSystemSettingFromTable(0, 2, "font_scale"));
        assertEquals("3.0", manager.getSystemSettingFromTable(1, 0, "font_scale"));
        assertNull(manager.getSystemSettingFromTable(0, 1, "font_scale"));
        assertNull(manager.getSystemSettingFromTable(1, 2, "font_scale"));

        // A null value removes the key; a table index out of range keeps nothing.
        manager.setSystemSettingToTable(0, 0, "font_scale", null);
        assertNull(manager.getSystemSettingFromTable(0, 0, "font_scale"));
        assertEquals("3.0", manager.getSystemSettingFromTable(1, 0, "font_scale"));
        manager.setSystemSettingToTable(0, 3, "font_scale", "4.0");
        assertNull(manager.getSystemSettingFromTable(0, 3, "font_scale"));

        // The settings hook stores under this process's virtual user.
        HookManager.getInstance().setSystemSetting(1, "android_id", "abc");
        assertEquals("abc", manager.getSystemSettingFromTable(
                com.selredex.double_another.client.DockerProcess.getUserId(), 1, "android_id"));
    }
}
