/*
 * Runs the app under Robolectric as a host and several plugin processes inside one JVM and checks
 * each step. The manifest Application initialises a host client, and CoreService starts in the
 * foreground and serves IPluginManager both directly and through a binder that hides its local
 * interface. startPluginProcess fakes a new process by setting the shadow pid and process list and
 * running a second PluginApplication on the host's base context. endPluginProcesses, called after
 * each test, resets the static state that would otherwise carry one test's process identity into
 * the next.
 */
package com.selredex.double_another;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.ServiceManager;

import com.selredex.double_another.client.DockerProcess;
import com.selredex.double_another.client.HookManager;
import com.selredex.double_another.client.PackageFilter;
import com.selredex.double_another.core.PluginProcessManager;
import com.selredex.double_another.plugin.IPluginManager;
import com.selredex.double_another.router.ActivityRouter;
import com.selredex.process.PluginEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

/**
 * Starts the app as Android would (host process, CoreService, plugin processes) and
 * prints each step. The README's start command: mvn -q test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Kept so tearDown can destroy a service that a failed test left running; the main test sets
     * it to null once it has destroyed the service itself.
     */
    private ServiceController<CoreService> coreService;

    @After
    public void tearDown() throws Exception {
        if (coreService != null) {
            coreService.destroy();
        }
        // Runs even when no plugin process was started, so every test begins as a host process.
        endPluginProcesses();
    }

    /**
     * Process-wide state outlives the Application: leaves the JVM a host process again, with no
     * plugin-process service hooks cached and no client ActivityThread kept.
     */
    public static void endPluginProcesses() throws Exception {
        Field index = PluginEnvironment.class.getDeclaredField("pluginIndex");
        index.setAccessible(true);
        // -1 is the index the host client reports, so this makes the JVM count as the host again.
        index.setInt(null, -1);
        // The cached map is cleared below, which drops every cached service binder, hooked ones
        // included.
        Field cache = ServiceManager.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map) cache.get(null)).clear();
        Field thread = ActivityRouter.class.getDeclaredField("sActivityThread");
        thread.setAccessible(true);
        // Otherwise the router would keep the ActivityThread of the last process.
        thread.set(null, null);
    }

    @Test
    public void startsHostCoreServiceAndPluginProcesses() throws Exception {
        // The Application of the manifest, attachBaseContext and onCreate have run.
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof PluginApplication);
        assertSame(app, PluginApplication.getAppContext());
        DockerProcess hostClient = DockerProcess.getInstance();
        // False here shows the JVM starts as the host, which the reset in tearDown guarantees for
        // later tests.
        assertFalse(DockerProcess.isVirtualProcess());
        assertTrue(hostClient.isInitialized());
        assertSame(hostClient, PluginProcessManager.sClient);
        assertNotNull(HookManager.getInstance());
        System.out.println("host app started: " + app.getClass().getName() + " in process "
                + PluginEnvironment.getProcessName() + ", client initialised for index -1");

        // CoreService started and bound; its binder answers across a binder transaction.
        Intent intent = new Intent(app, CoreService.class);
        // Flags 0 and start id 1; the service must be created and started for its foreground
        // notification to exist.
        coreService = Robolectric.buildService(CoreService.class, intent).create().startCommand(0, 1);
        org.robolectric.shadows.ShadowService service = org.robolectric.Shadows.shadowOf(coreService.get());
        // A non-zero id shows the service went to the foreground; the next check requires its
        // channel to be registered.
        assertNotEquals(0, service.getLastForegroundNotificationId());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(service.getLastForegroundNotification().getChannelId()));
        IBinder binder = coreService.get().onBind(intent);
        // Within one process asInterface returns the binder itself, because it answers
        // queryLocalInterface.
        assertSame(binder, IPluginManager.Stub.asInterface(binder));
        // Through remote the same binder hides its local interface, so each call below is
        // marshalled through a Parcel.
        IPluginManager manager = IPluginManager.Stub.asInterface(remote(binder));
        assertEquals(app.getPackageName(), manager.getPackageInfo(app.getPackageName(), 0).packageName);
        // An unknown package answers null instead of throwing.
        assertNull(manager.getPackageInfo("org.example.not.installed", 0));
        assertEquals(0, manager.getProcessCount());
        System.out.println("CoreService started and bound: " + binder.getClass().getSimpleName()
                + " answers getPackageInfo(" + app.getPackageName() + ")");

        // Two plugin processes start, each reports its stub process to the manager's router.
        // The router reserved :Plugin0 for a plugin's service, and nothing for :Plugin3.
        String stub0 = app.getPackageName() + ":Plugin0";
        String stub3 = app.getPackageName() + ":Plugin3";
        ServiceInfo sync = new ServiceInfo();
        sync.packageName = "p.one";
        sync.processName = "p.one:remote";
        sync.name = "p.one.Sync";
        sync.applicationInfo = new ApplicationInfo();
        // Asking for a service of p.one's process reserves the first stub, :Plugin0, and the
        // process started next under that name picks up p.one and p.one:remote from the
        // reservation.
        assertEquals(stub0, manager.acquireService(sync).processName);
        startPluginProcess(stub0, 4100);
        assertNotSame(hostClient, DockerProcess.getInstance());
        assertEquals("p.one", DockerProcess.getPackageName());
        assertEquals("p.one:remote", DockerProcess.getProcessName());
        startPluginProcess(stub3, 4103);
        // :Plugin3 has no reservation, so the client of that newest process has no package or
        // process name.
        assertNull(DockerProcess.getPackageName());
        assertNull(DockerProcess.getProcessName());
        // Both processes reported; getProcessPid returns a known pid and -1 for 4999, which never
        // started.
        assertEquals(2, manager.getProcessCount());
        assertEquals(4100, manager.getProcessPid(4100));
        assertEquals(4103, manager.getProcessPid(4103));
        assertEquals(-1, manager.getProcessPid(4999));
        assertNotNull(PackageFilter.getInstance());

        coreService.destroy();
        coreService = null;
        // Destroying the service stops the router, which then holds no process.
        assertEquals(0, manager.getProcessCount());
        System.out.println("CoreService destroyed: the router was stopped and holds no process");
    }

    /** A pending start whose token names no live activity is started by the host, with no result. */
    @Test
    public void pendingStartWithoutItsActivityGoesThroughTheHost() {
        Bundle data = new Bundle();
        data.putParcelable("com.selredex.double_another.OldIntent", new Intent("p.one.SHOW"));
        data.putParcelable("com.dopen.bridge.pending.calling.fillinintent", new Intent());
        data.putInt("com.dopen.bridge.pending.calling.requestcode", 3);
        data.putInt("com.dopen.bridge.pending.calling.flagsmask", 0);
        data.putInt("com.dopen.bridge.pending.calling.flagsvalues", 0);
        data.putInt("com.dopen.bridge.pending.get.flags", 0);
        // Plugin index 2 with a new Binder as token, which names no activity, so the start falls
        // through to the host; 0 is the expected result.
        assertEquals(0, DockerProcess.getInstance().startPlugin(2, new Binder(), data));
        // Idling the main looper runs any start the call posted before the started activity is
        // read.
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent started = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The host started the intent stored under OldIntent, identified by its action p.one.SHOW.
        assertEquals("p.one.SHOW", started.getAction());
    }

    /**
     * Starts a PluginApplication in a process of that name and pid, as the system would start a
     * stub process (with a HookManager of its own), and checks its client reached init as a
     * plugin client that reported itself.
     */
    public static void startPluginProcess(String processName, int pid) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(processName, pid, null);
        // Listing only this process and setting the pid to it lets the new Application find
        // processName as its own; both must be set before onCreate.
        org.robolectric.Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
        ShadowProcess.setPid(pid);
        // Clearing the singleton makes this process build its own HookManager instead of reusing
        // the previous one.
        ReflectionHelpers.setStaticField(HookManager.class, "sInstance", null);

        PluginApplication plugin = new PluginApplication();
        // The host's base context serves as the new process's context.
        plugin.attachBaseContext(((PluginApplication) app).getBaseContext());
        plugin.onCreate();

        DockerProcess client = DockerProcess.getInstance();
        assertEquals(processName, PluginEnvironment.getProcessName());
        assertTrue(DockerProcess.isVirtualProcess());
        assertTrue(client.isInitialized());
        assertSame(client, PluginProcessManager.sClient);
        assertEquals(0, DockerProcess.getUserId());
        Field index = DockerProcess.class.getDeclaredField("virtualPid");
        index.setAccessible(true);
        // Example: for a name ending in :Plugin3 the text after :Plugin, which is 7 characters
        // long, is 3, and it must equal the client's virtualPid.
        assertEquals(processName.substring(processName.indexOf(":Plugin") + 7), String.valueOf(index.getInt(client)));
        System.out.println("plugin process started: " + processName + " (pid " + pid
                + "), client initialised for " + DockerProcess.getPackageName() + " / "
                + DockerProcess.getProcessName() + " and reported to the plugin manager");
    }

    /**
     * The binder as another process sees it: no local interface, so calls go through the
     * IPluginManager proxy and a Parcel transaction.
     */
    public static IBinder remote(final IBinder local) {
        // Forwards every call to the local binder except queryLocalInterface.
        return (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class[]{IBinder.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("queryLocalInterface")) {
                        // With no local interface, Stub.asInterface builds its proxy, so calls go
                        // through transact.
                        return null;
                    }
                    try {
                        return method.invoke(local, args);
                    } catch (InvocationTargetException e) {
                        // Rethrowing the cause gives callers the binder's own exception rather
                        // than the reflection wrapper.
                        throw e.getCause();
                    }
                });
    }
}
