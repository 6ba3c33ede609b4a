/*
 * Checks that a plugin process's stub service creates and hosts plugin services of several
 * packages. The stub also forwards start and bind intents to those services and hands back to the
 * plugin manager a service whose class it cannot load. The test first binds CoreService to get the
 * plugin manager, then reserves :Plugin0 and starts that process before building the stub. Every
 * plugin service appends its lifecycle calls to one static list, so the assertions can check their
 * order.
 */
package com.selredex.double_another.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;

import com.selredex.double_another.AppStartTest;
import com.selredex.double_another.CoreService;
import com.selredex.double_another.plugin.IPluginManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The stub service of a plugin process hosts the plugin's services.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceHostTest {
    /**
     * Static and shared across tests, so each test clears it before use.
     */
    static final List<String> calls = new ArrayList<String>();

    /** A plugin's service: records its calls with the intent's action. */
    public static class PluginService extends Service {
        /**
         * One binder per instance, so repeated binds to the same hosted service return the same
         * object.
         */
        final IBinder binder = new Binder();

        public void onCreate() {
            // The package recorded here is the plugin's, as the assertions expect "p.one", not the
            // host's.
            calls.add("create " + getClass().getSimpleName() + " " + getApplication().getPackageName());
        }

        public int onStartCommand(Intent intent, int flags, int startId) {
            calls.add("start " + intent.getAction());
            return START_STICKY;
        }

        public IBinder onBind(Intent intent) {
            calls.add("bind " + intent.getAction());
            return binder;
        }

        public void onDestroy() {
            calls.add("destroy " + getClass().getSimpleName());
        }
    }

    /**
     * A separate subclass gives a distinct simple name in the destroy records.
     */
    public static class OtherService extends PluginService {
    }

    /**
     * Registers a package whose services each run in a process named after the package; callers
     * pass at least one service name, since index 0 is returned.
     */
    private static ServiceInfo install(Application app, String pkg, String... services) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.services = new ServiceInfo[services.length];
        for (int i = 0; i < services.length; i++) {
            info.services[i] = new ServiceInfo();
            info.services[i].packageName = info.services[i].processName = pkg;
            info.services[i].name = services[i];
            info.services[i].applicationInfo = info.applicationInfo;
        }
        shadowOf(app.getPackageManager()).installPackage(info);
        return info.services[0];
    }

    /** The intent the plugin manager starts a stub with. */
    private static Intent stubIntent(ServiceInfo target, String action) {
        // Mirrors what the plugin manager sends: the target ServiceInfo plus the plugin's own
        // intent, whose action the hosted service records.
        return new Intent().putExtra("target_info", target).putExtra("com.selredex.double_another.OldIntent",
                new Intent(action).setClassName(target.packageName, target.name));
    }

    @After
    public void tearDown() throws Exception {
        // Ends the plugin processes started here so the next test begins without them.
        AppStartTest.endPluginProcesses();
    }

    @Test
    public void stubHostsPluginServicesAndHandsOnTheOnesItCannotCreate() throws Exception {
        calls.clear();
        Application app = RuntimeEnvironment.getApplication();
        IPluginManager pm = IPluginManager.Stub.asInterface(Robolectric.buildService(CoreService.class).create().get().onBind(new Intent()));
        ServiceInfo first = install(app, "p.one", PluginService.class.getName());
        ServiceInfo other = install(app, "p.three", OtherService.class.getName());
        // the router gives p.one's service the stub of :Plugin0, whose process then starts
        assertEquals(ServiceHost.P0.class.getName(), pm.acquireService(first).name);
        // Pid 1001 is reused below as the calling pid of this same process.
        AppStartTest.startPluginProcess(app.getPackageName() + ":Plugin0", 1001);

        // Creating the stub and delivering start 1 creates PluginService and passes on action "a".
        ServiceHost host = Robolectric.buildService(ServiceHost.P0.class, stubIntent(first, "a")).create().startCommand(0, 1).get();
        host.onStartCommand(stubIntent(first, "b"), 0, 2);
        // Binding with p.three's target makes the same stub create and host OtherService too.
        IBinder binder = host.onBind(stubIntent(other, "c"));
        assertSame(binder, host.onBind(stubIntent(other, "d")));
        // An intent without a target has nothing to bind to and yields null.
        assertNull(host.onBind(new Intent()));
        // the router lists the plugin services while they run in the process, not once destroyed
        assertEquals(Arrays.asList(new ComponentName("p.one", first.name), new ComponentName("p.three", other.name)),
                Arrays.asList(pm.getComponentsForPackage("p.one")));
        // Destroying the stub destroys every hosted service, after which the router lists none for
        // p.one.
        host.onDestroy();
        assertNull(pm.getComponentsForPackage("p.one"));
        assertEquals(Arrays.asList("create PluginService p.one", "start a", "start b",
                "create OtherService p.three", "bind c", "bind d"), calls.subList(0, 6));
        // The destroy order is not fixed, so those records are compared as a set.
        assertEquals(new HashSet<String>(Arrays.asList("destroy PluginService", "destroy OtherService")),
                new HashSet<String>(calls.subList(6, calls.size())));

        // A service whose class this process cannot load is handed to the plugin manager, which
        // starts it in the stub of the process that runs its plugin, but not back in this one.
        ServiceInfo missing = install(app, "p.two", "p.two.Missing");
        // Pid 1001 is :Plugin0's, so the manager records that p.two runs in this very process.
        ShadowBinder.setCallingPid(1001);
        pm.reportMyProcessName(app.getPackageName() + ":Plugin0", "p.two", "p.two", DockerProcess.getInstance());
        host.onStartCommand(stubIntent(missing, "e"), 0, 3);
        // The target's process is the caller itself, so no start is issued.
        assertNull(shadowOf(app).getNextStartedService());
        ShadowBinder.setCallingPid(1002);
        // From pid 1002 the caller is another process, so the manager starts the P0 stub with the
        // same target and original intent.
        host.onStartCommand(stubIntent(missing, "f"), 0, 4);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServiceHost.P0.class.getName(), started.getComponent().getClassName());
        assertEquals("f", ((Intent) started.getParcelableExtra("com.selredex.double_another.OldIntent")).getAction());
        assertEquals(missing.name, ((ServiceInfo) started.getParcelableExtra("target_info")).name);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
