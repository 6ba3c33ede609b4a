package com.selredex.double_another.router;

import static com.selredex.double_another.router.ActivityRouterTest.HOST;
import static com.selredex.double_another.router.ActivityRouterTest.launch;
import static com.selredex.double_another.router.ActivityRouterTest.target;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IIntentReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.selredex.double_another.client.PendingResultInfo;
import com.selredex.double_another.plugin.IPluginManager;
import com.selredex.double_another.stub.ReceiverStub;
import com.selredex.helper.LaunchReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Broadcasts of plugin processes through the router that PackageSetting attaches: static plugin
 * receivers are reached through stub receivers (run here as the stub process would), dynamic ones
 * through the IIntentReceiver binder their process registered.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastCenterTest {
    static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public static class LowReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            received.add("low " + context.getPackageName() + " " + getResultCode() + " " + isOrderedBroadcast());
        }
    }

    public static class HighReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            received.add("high " + context.getPackageName() + " " + getResultCode() + " " + isOrderedBroadcast());
        }
    }

    /** A registered receiver of a plugin process: reached, as from another process, through its proxy. */
    private static IBinder dynamicReceiver(final String name) {
        final IIntentReceiver.Stub receiver = new IIntentReceiver.Stub() {
            public void performReceive(Intent intent, int code, String data, Bundle extras, boolean ordered, boolean sticky, int user) {
                received.add(name + " " + code + " " + data + " " + ordered);
            }
        };
        return new Binder() {
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return receiver.onTransact(code, data, reply, flags);
            }
        };
    }

    private static void installReceiver(Application app, String pkg, Class<?> receiver, int priority, String action) {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg);
        if (info == null) {
            info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        ActivityInfo receiverInfo = new ActivityInfo();
        receiverInfo.packageName = receiverInfo.processName = pkg;
        receiverInfo.name = receiver.getName();
        receiverInfo.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).addOrUpdateReceiver(receiverInfo);
        IntentFilter filter = new IntentFilter(action);
        filter.setPriority(priority);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(new ComponentName(pkg, receiver.getName()), filter);
    }

    /** Sends as the plugin process would and waits until the broadcast thread is done with it. */
    private static void broadcast(IPluginManager pm, Intent intent, Bundle extras, String... permissions) throws RemoteException {
        assertEquals(0, pm.enqueueBroadcast(0, intent, "p.one", null, extras, permissions));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("broadcast".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    @Test
    public void broadcastReachesReceiversInPriorityOrderWithTheSendersResult() throws Exception {
        received.clear();
        Application app = RuntimeEnvironment.getApplication();
        installReceiver(app, "p.one", LowReceiver.class, 1, "x.ACTION");
        installReceiver(app, "p.two", HighReceiver.class, 9, "x.ACTION");
        IPluginManager pm = ActivityRouterTest.createPluginManager();
        ActivityRouterTest.FakeClient client = new ActivityRouterTest.FakeClient();
        launch(pm, 1001, target("p.one", "p.one.Main"), client, new Binder());
        IBinder dynamic = dynamicReceiver("dynamic"), later = dynamicReceiver("later");
        pm.registerReceiver(1001, "p.one", new IntentFilter("x.ACTION"), dynamic, "p.one.Dynamic", null);
        pm.registerReceiver(4242, "p.gone", new IntentFilter("x.ACTION"), dynamicReceiver("stray"), "p.gone.R", null);

        PendingResultInfo result = new PendingResultInfo();
        result.resultCode = 3;
        result.resultData = "data";
        result.ordered = true;
        Bundle extras = new Bundle();
        extras.putParcelable("com.selredex.double_another.broadcast.param", result);
        broadcast(pm, new Intent("x.ACTION"), extras);
        // p.two's receiver ranks first and gets a free stub process; p.one's goes to the one it runs in.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(2, sent.size());
        assertEquals(HOST + ".stub.ReceiverStub$StubP01", sent.get(0).getComponent().getClassName());
        assertEquals(HOST + ".stub.ReceiverStub$StubP00", sent.get(1).getComponent().getClassName());
        assertEquals(Arrays.asList("dynamic 3 data true"), received);
        for (Intent intent : sent) {
            new ReceiverStub().onReceive(app, intent);
        }
        assertEquals(Arrays.asList("dynamic 3 data true", "high p.two 3 true", "low p.one 3 true"), received);

        // Of two registrations under one name, handleResult drops the one it names; the death of
        // their process drops the other one.
        pm.registerReceiver(1001, "p.one", new IntentFilter("x.ACTION"), later, "p.one.Dynamic", null);
        pm.handleResult("p.one", "p.one.Dynamic", later);
        received.clear();
        broadcast(pm, new Intent("x.ACTION"), null);
        assertEquals(Arrays.asList("dynamic 0 null false"), received);
        // A broadcast that requires a permission reaches only the receiver registered with it.
        pm.registerReceiver(1001, "p.one", new IntentFilter("x.ACTION"), dynamicReceiver("guarded"), "p.one.Guarded", "x.PERM");
        received.clear();
        broadcast(pm, new Intent("x.ACTION"), null, "x.PERM");
        assertEquals(Arrays.asList("guarded 0 null false"), received);
        client.die();
        received.clear();
        broadcast(pm, new Intent("x.ACTION"), null);
        sent = shadowOf(app).getBroadcastIntents();
        assertEquals(8, sent.size());
        assertEquals(Collections.emptyList(), received);
        // Without the sender's result state the plugin receivers see a plain broadcast.
        new ReceiverStub().onReceive(app, sent.get(6));
        assertEquals(Arrays.asList("high p.two 0 false"), received);
    }

    /**
     * An initiative BOOT_COMPLETED reaches only the receivers of the two most launched plugins
     * (launches counted from LaunchReporter); a Google package and packages never launched are left
     * out, and so is everyone before any launch.
     */
    @Test
    public void initiativeBootReachesTheTwoMostLaunchedPlugins() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // resolved in the order of their filter priorities; the first two ranked (p.c, p.a) come
        // least launched first, and the third (p.b) beats both
        String[] packages = {"com.google.android.gms", "p.c", "p.d", "p.a", "p.b"};
        for (int i = 0; i < packages.length; i++) {
            installReceiver(app, packages[i], LowReceiver.class, 5 - i, Intent.ACTION_BOOT_COMPLETED);
        }
        IPluginManager pm = ActivityRouterTest.createPluginManager();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).putExtra("initiative_start", true);
        broadcast(pm, boot, null);
        assertEquals(0, shadowOf(app).getBroadcastIntents().size());

        for (String tag : new String[]{"com.google.android.gms", "com.google.android.gms", "com.google.android.gms",
                "com.google.android.gms", "p.b", "p.b", "p.b", "p.a", "p.a", "p.c"}) {
            LaunchReporter.reportLaunch(tag);
        }
        broadcast(pm, boot, null);
        List<String> targets = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            targets.add(intent.getStringExtra("com.selredex.double_another.target.receiver.packagename"));
        }
        // p.b (3 launches) and p.a (2) are kept; they are sent in the order they resolved
        assertEquals(Arrays.asList("p.a", "p.b"), targets);

        // the system's own boot broadcast is not ranked
        broadcast(pm, new Intent(Intent.ACTION_BOOT_COMPLETED), null);
        assertEquals(7, shadowOf(app).getBroadcastIntents().size());

        // a package with two boot receivers is ranked once: p.c (now 4 launches) and p.b are kept
        for (int i = 0; i < 3; i++) {
            LaunchReporter.reportLaunch("p.c");
        }
        installReceiver(app, "p.c", HighReceiver.class, 6, Intent.ACTION_BOOT_COMPLETED);
        broadcast(pm, boot, null);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        targets.clear();
        for (Intent intent : sent.subList(7, sent.size())) {
            targets.add(intent.getStringExtra("com.selredex.double_another.target.receiver.packagename"));
        }
        assertEquals(Arrays.asList("p.c", "p.c", "p.b"), targets);
    }
}
