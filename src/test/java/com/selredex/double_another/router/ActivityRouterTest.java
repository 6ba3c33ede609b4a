/*
 * Drives the plugin manager's activity, service, provider, process, pending-intent and
 * notification bookkeeping through the IPluginManager binder of a new CoreService built before
 * each test. A plugin process is simulated by setting the binder calling pid and uid with
 * asCaller, then reporting a stub process name together with an IDockerClient; launch packs the
 * usual order of select a stub, report the process, report the activity created. FakeClient stands
 * in for a process's client: it records calls, can refuse them, and fires death notices on demand.
 * Results are read from return values, from Robolectric shadows of the application,
 * ActivityManager and NotificationManager, and from the client's recorded calls, idling the main
 * looper first wherever the work is posted there.
 */
package com.selredex.double_another.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.selredex.double_another.CoreService;
import com.selredex.double_another.client.DockerProcess;
import com.selredex.double_another.client.IActivityCallback;
import com.selredex.double_another.client.IDockerClient;
import com.selredex.double_another.client.ProxyManager;
import com.selredex.double_another.plugin.IPluginManager;
import com.selredex.double_another.service.DroidNotificationRecord;
import com.selredex.helper.compat.MyRunningTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * The router as the CoreService's PackageSetting attaches it, called through IPluginManager. A plugin
 * process is a pid set as the binder caller plus the client binder it reports from its stub process.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityRouterTest {
    static final String HOST = "com.selredex.double_another";
    /**
     * Process name of the first stub process; tests report it for pid 1001, matching the stub
     * PROXY + "0" that the first selection hands out.
     */
    static final String PLUGIN0 = HOST + ":Plugin0";
    /**
     * Class-name prefix of the standard activity stubs; tests append the stub process index, so
     * PROXY + "0" belongs to the first stub process and PROXY + "1" to the second.
     */
    static final String PROXY = HOST + ".stub.ActivityProxy$P";

    /**
     * A plugin process's client: records the calls, can be unreachable, and keeps its death
     * recipients (Robolectric's Binder never calls them) so that die() can.
     */
    static class FakeClient extends IDockerClient.Stub {
        /**
         * Read by the test while kill requests may still be arriving from another thread, which is
         * why killAsksEachClientAndDropsUnreachableOnes polls it; the synchronized wrapper keeps
         * those adds and reads consistent.
         */
        final List<Object> calls = Collections.synchronizedList(new ArrayList<Object>());
        final List<DeathRecipient> recipients = new ArrayList<DeathRecipient>();
        /**
         * When set, each call is still recorded and only then throws RemoteException, so tests can
         * see the attempt made to a dead client.
         */
        boolean unreachable;

        /**
         * Keeps each recipient the router links instead of relying on Binder, so die() can fire
         * them later.
         */
        @Override
        public void linkToDeath(DeathRecipient recipient, int flags) {
            recipients.add(recipient);
        }

        @Override
        public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
            // True only if the recipient was held, mirroring the contract of Binder.unlinkToDeath.
            return recipients.remove(recipient);
        }

        void die() {
            // Iterates a copy because a recipient may unlink itself from binderDied, which would
            // change the list mid-loop.
            for (DeathRecipient recipient : new ArrayList<DeathRecipient>(recipients)) {
                recipient.binderDied();
            }
        }

        /**
         * Each call is stored as a list of its arguments so tests can compare whole calls with
         * Arrays.asList(...) in one assertion.
         */
        private void call(Object... args) throws RemoteException {
            calls.add(Arrays.asList(args));
            if (unreachable) {
                throw new RemoteException("unreachable");
            }
        }

        /**
         * Argument order here fixes the shape that resultsReachTheCallerThroughItsClient asserts:
         * name, token, request code, result code, data.
         */
        public boolean dispatchIntent(IBinder token, int requestCode, int resultCode, Intent data) throws RemoteException {
            call("dispatchIntent", token, requestCode, resultCode, data);
            return true;
        }

        public void killProcess() throws RemoteException {
            call("killProcess");
        }

        /**
         * Always answers pid 0; tests needing a real lookup pass DockerProcess.getInstance()
         * instead.
         */
        public int queryPid(IBinder token) throws RemoteException {
            call("queryPid", token);
            return 0;
        }

        /**
         * The remaining methods return fixed values and record nothing.
         */
        public IBinder acquireProviderBinder(ProviderInfo info) { return null; }
        public List getRunningPlugins() { return null; }
        public int getVersion() { return 0; }
        public boolean isComponentAllowed(ComponentName name, int pid) { return true; }
        public int getPidByPackage(String name) { return 0; }
        public void registerClient(IDockerClient client, IBinder binder) { }
        public void registerServiceClient(IDockerClient client, IBinder binder, ComponentName name) { }
        public boolean startActivities(IBinder binder, Intent[] intents, Bundle bundle) { return false; }
        public int startPlugin(int type, IBinder token, Bundle bundle) { return 0; }
    }

    private Application app;
    private IPluginManager pm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A fresh CoreService per test, so router state from one test does not carry into the
        // next.
        pm = createPluginManager();
        // This test process stands for the plugin processes too: bind the activity lookups of
        // DockerProcess to this test's ActivityThread, as ClientBootstrap.prepare does at start.
        ActivityRouter.prepare();
    }

    static IPluginManager createPluginManager() {
        // The binder from onBind is wrapped with asInterface in the same process, so calls run on
        // the test thread under whatever pid and uid ShadowBinder currently holds.
        return IPluginManager.Stub.asInterface(Robolectric.buildService(CoreService.class).create().get().onBind(new Intent()));
    }

    /** Binder calls that follow come from this pid, with uid 10000 + pid. */
    static void asCaller(int pid) {
        ShadowBinder.setCallingPid(pid);
        // The uid is derived from the pid: pid 1001 gives uid 11001, the value
        // getProcessItems(11001) looks up later.
        ShadowBinder.setCallingUid(10000 + pid);
    }

    /**
     * Process name and task affinity both equal the package, so targets of one package carry
     * matching process and affinity unless a test overrides them.
     */
    static ActivityInfo target(String pkg, String name) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = pkg;
        info.name = name;
        info.processName = pkg;
        info.taskAffinity = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        return info;
    }

    /**
     * The router picks a stub for the target; the plugin process pid starts in it, reports itself
     * without names (as a fresh one does) and reports the activity created. Returns the stub.
     */
    static ActivityInfo launch(IPluginManager pm, int pid, ActivityInfo target, IDockerClient client, IBinder token) throws RemoteException {
        // Selection runs under the calling identity left by the previous call; only the report and
        // the creation are attributed to pid.
        ActivityInfo stub = pm.selectActivity(target, new Intent(), null, -1);
        asCaller(pid);
        // Null names are how a freshly started process reports itself; the stub's process name
        // ties the pid to the chosen stub process.
        pm.reportMyProcessName(stub.processName, null, null, client);
        // The token identifies this activity instance in later calls such as getCallingActivity,
        // queueForResult and onActivityDestroyed.
        pm.onActivityCreated(stub, target, token);
        return stub;
    }

    private static void idleMain() {
        // Runs tasks posted to the main looper; started activities and queued results only show up
        // after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void twoPluginActivitiesGetStubsOfTwoProcesses() throws Exception {
        final List<String> heard = new ArrayList<String>();
        // Records both callbacks in arrival order, so the cold-launch notice lands at index 0 and
        // the creation notice at index 1.
        IActivityCallback callback = new IActivityCallback.Stub() {
            public void onActivityCreate() {
                heard.add("created");
            }

            public void onColdLaunch(boolean cold, Intent intent) {
                heard.add(cold + " " + intent.getComponent().getClassName());
            }
        };
        ActivityInfo one = target("p.one", "p.one.Main");
        ActivityInfo two = target("p.two", "p.two.Main");
        // startActivity returns 0 and reports the cold launch before any idling: the assertion on
        // the next line already sees it.
        assertEquals(0, pm.startActivity(new Intent().setClassName("p.one", one.name), one, null, -1, null, callback));
        assertEquals(Arrays.asList("true p.one.Main"), heard);
        // The stub start itself is posted, so it is only visible to the shadow after the looper
        // idles.
        idleMain();
        Intent first = shadowOf(app).getNextStartedActivity();
        pm.startActivity(new Intent().setClassName("p.two", two.name), two, null, -1, null, null);
        idleMain();
        Intent second = shadowOf(app).getNextStartedActivity();
        assertEquals(PROXY + "0", first.getComponent().getClassName());
        // p.two gets stub 1 because stub process 0 was already handed to p.one by the first start.
        assertEquals(PROXY + "1", second.getComponent().getClassName());
        assertEquals(one.name, ((ActivityInfo) first.getParcelableExtra("target_info")).name);
        Intent wrapped = second.getParcelableExtra("com.selredex.double_another.OldIntent");
        assertEquals(two.name, wrapped.getComponent().getClassName());

        // Plugin0 starts, reports itself without names and creates the activity: the callback hears it.
        asCaller(1001);
        pm.reportMyProcessName(PLUGIN0, null, null, new FakeClient());
        // The stub ActivityInfo is resolved from the package manager for the component that was
        // actually started, as a stub process would see it.
        pm.onActivityCreated(app.getPackageManager().getActivityInfo(first.getComponent(), 0), one, new Binder());
        // Index 1 because index 0 holds the cold-launch notice heard during startActivity.
        assertEquals("created", heard.get(1));
        // The process keeps the plugin it was handed: another activity of p.one goes to it as well.
        assertEquals("p.one", pm.getProcessNameForPid(1001));
        ActivityInfo more = target("p.one", "p.one.More");
        pm.startActivity(new Intent().setClassName("p.one", more.name), more, null, -1, null, null);
        idleMain();
        // A second activity of p.one reuses stub 0 rather than taking a free stub process.
        assertEquals(PROXY + "0", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1001, pm.getProcessPid(1001));
        // An unknown pid answers -1, the same value later tests use to confirm a process was
        // dropped.
        assertEquals(-1, pm.getProcessPid(4242));
    }

    /** The stub's theme follows the target's: floating or translucent targets get a dialog stub. */
    @Test
    public void floatingTargetsGetDialogStubs() throws Exception {
        ActivityInfo dialog = target(HOST, "x.Dialog");
        dialog.theme = 0x7f090001; // DroidPluginThemeDialog, a Theme.Dialog
        ActivityInfo unknownTheme = target("p.two", "x.Plain");
        unknownTheme.theme = 0x7f09ffff;
        // A host-package target whose theme is a dialog theme maps to the dialog stub of process
        // 0.
        assertEquals(HOST + ".stub.ActivityDialogProxy$P0", pm.selectActivity(dialog, new Intent(), null, -1).name);
        // This theme value is not recognised as floating or translucent, so the target falls back
        // to a standard stub, index 1 since process 0 is taken.
        assertEquals(PROXY + "1", pm.selectActivity(unknownTheme, new Intent(), null, -1).name);
        asCaller(1001);
        pm.reportMyProcessName(PLUGIN0, null, null, new FakeClient());
        dialog.name = "x.Dialog2";
        // After pid 1001 reports into stub process 0, another dialog target of the host package
        // still gets that same dialog stub.
        assertEquals(HOST + ".stub.ActivityDialogProxy$P0", pm.selectActivity(dialog, new Intent(), null, -1).name);
    }

    @Test
    public void clearTopCallersAndTasksFollowThePluginActivities() throws Exception {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow reports task 7, so the router has a running task to attach the plugin
        // activities to.
        shadowOf(am).setTasks(Arrays.asList(runningTask(7)));
        Activity activityA = Robolectric.buildActivity(Activity.class).create().get();
        Activity activityB = Robolectric.buildActivity(Activity.class).create().get();
        // Tokens of real Robolectric activities, so finishing requested by the router can be
        // checked with isFinishing.
        IBinder tokenA = activityA.getActivityToken();
        IBinder tokenB = activityB.getActivityToken();
        ActivityInfo a = target("p.one", "p.one.A");
        ActivityInfo b = target("p.one", "p.one.B");
        a.taskAffinity = null;
        // The client is a real DockerProcess: queryPid goes to ActivityRouter.getPidByToken.
        ActivityInfo stub = launch(pm, 1001, a, DockerProcess.getInstance(), tokenA);
        // Selecting B with caller tokenA and request code 5 is what makes A the calling activity
        // of B below.
        pm.selectActivity(b, new Intent(), tokenA, 5);
        pm.onActivityCreated(stub, b, tokenB);

        assertEquals(new ComponentName("p.one", a.name), pm.getCallingActivity(tokenB));
        assertEquals("p.one", pm.getCallingPackage(tokenB));
        // A was started with no caller token, so it has no calling package.
        assertNull(pm.getCallingPackage(tokenA));
        assertNull(pm.getCallingActivity(null));

        ActivityManager.RunningTaskInfo plugin = runningTask(7);
        ActivityManager.RunningTaskInfo other = runningTask(8);
        // getRunningTask rewrites the task infos in place: task 7, which holds the plugin
        // activities, gets plugin components, while task 8 keeps the stub names from runningTask.
        pm.getRunningTask(new MyRunningTask(Arrays.asList(plugin, other)));
        assertEquals(new ComponentName("p.one", a.name), plugin.baseActivity);
        assertEquals(new ComponentName("p.one", b.name), plugin.topActivity);
        assertEquals(new ComponentName(HOST, PROXY + "0"), other.topActivity);

        // B starts A with CLEAR_TOP | SINGLE_TOP: B's process is asked to finish B, A is reused.
        Intent clearTop = new Intent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // B's token as caller lets the router find A below B in the task and clear what lies above
        // it.
        ActivityInfo again = pm.selectActivity(a, clearTop, tokenB, -1);
        assertEquals(PROXY + "0", again.name);
        // The returned stub's launchMode carries the SINGLE_TOP bit from the intent.
        assertTrue((again.launchMode & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        assertTrue(activityB.isFinishing());
        assertFalse(activityA.isFinishing());

        // A's task has no affinity (A declares an empty one): a launcher start of B finds no task to bring forward.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("p.one", b.name);
        // The start still returns 0, the same value as an ordinary start.
        assertEquals(0, pm.startActivity(main, b, null, -1, null, null));
    }

    /**
     * When the top activity goes, the one below it is the task's top; an activity that got a
     * new intent and went no longer counts as running in its process.
     */
    @Test
    public void destroyedActivitiesLeaveTheTaskAndTheProcess() throws Exception {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Task 7 is the running task the Home, Cart and Pay chain below is attached to.
        shadowOf(am).setTasks(Arrays.asList(runningTask(7)));
        IBinder home = new Binder(), cart = new Binder(), pay = new Binder();
        ActivityInfo homeInfo = target("p.one", "p.one.Home");
        ActivityInfo cartInfo = target("p.one", "p.one.Cart");
        ActivityInfo payInfo = target("p.one", "p.one.Pay");
        ActivityInfo stub = launch(pm, 1001, homeInfo, new FakeClient(), home);
        // Each activity is selected with the previous one's token as caller, building the chain
        // Home, Cart, Pay in one task.
        pm.selectActivity(cartInfo, new Intent(), home, -1);
        pm.onActivityCreated(stub, cartInfo, cart);
        pm.selectActivity(payInfo, new Intent(), cart, -1);
        pm.onActivityCreated(stub, payInfo, pay);

        // Removing the top activity makes Cart, the one below it, the task's top in the next
        // getRunningTask.
        pm.onActivityDestroyed(stub, payInfo, pay);
        ActivityManager.RunningTaskInfo task = runningTask(7);
        pm.getRunningTask(new MyRunningTask(Arrays.asList(task)));
        assertEquals(new ComponentName("p.one", homeInfo.name), task.baseActivity);
        assertEquals(new ComponentName("p.one", cartInfo.name), task.topActivity);

        // Cart gets a new intent, then goes: only Home still runs in the process.
        pm.onNewIntent(stub, cartInfo, new Intent());
        pm.onActivityDestroyed(stub, cartInfo, cart);
        // The count follows live activity records of the package: 1 here for Home alone, against 2
        // for two live activities in killAsksEachClientAndDropsUnreachableOnes.
        assertEquals(1, pm.killProcesses("p.one"));

        // Home goes too: its empty task is dropped, and Home started again heads a task of its own.
        pm.onActivityDestroyed(stub, homeInfo, home);
        // A new running task id, so the re-created Home must be attached to a task other than the
        // dropped one.
        shadowOf(am).setTasks(Arrays.asList(runningTask(9)));
        IBinder again = new Binder();
        // Home's old token is passed as caller although Home was destroyed.
        pm.selectActivity(homeInfo, new Intent(), home, -1);
        pm.onActivityCreated(stub, homeInfo, again);
        task = runningTask(9);
        pm.getRunningTask(new MyRunningTask(Arrays.asList(task)));
        assertEquals(new ComponentName("p.one", homeInfo.name), task.topActivity);
    }

    /**
     * Mimics what ActivityManager reports for a stub task: base and top both stub 0 of the host,
     * which getRunningTask then replaces with plugin components.
     */
    private static ActivityManager.RunningTaskInfo runningTask(int id) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.id = id;
        task.numActivities = 2;
        task.baseActivity = new ComponentName(HOST, PROXY + "0");
        task.topActivity = task.baseActivity;
        return task;
    }

    @Test
    public void resultsReachTheCallerThroughItsClient() throws Exception {
        FakeClient client = new FakeClient();
        IBinder tokenA = new Binder(), tokenB = new Binder(), tokenC = new Binder();
        ActivityInfo stub = launch(pm, 1001, target("p.one", "p.one.A"), client, tokenA);
        // B and C are both started by A, with request codes 5 and 6.
        pm.selectActivity(target("p.one", "p.one.B"), new Intent(), tokenA, 5);
        pm.onActivityCreated(stub, target("p.one", "p.one.B"), tokenB);
        pm.selectActivity(target("p.one", "p.one.C"), new Intent(), tokenA, 6);
        pm.onActivityCreated(stub, target("p.one", "p.one.C"), tokenC);

        Intent data = new Intent("data");
        // Queuing returns true when the finishing activity has a caller to receive its result.
        assertTrue(pm.queueForResult(tokenC, Activity.RESULT_OK, data));
        pm.queueForResult(tokenB, Activity.RESULT_CANCELED, null);
        // A was started with no caller, so its result produces no dispatch in the recorded calls.
        pm.queueForResult(tokenA, Activity.RESULT_OK, null);
        idleMain();
        // Results are delivered after idling, to A's token through pid 1001's client, in queueing
        // order: C's code 6 with its data, then B's code 5 with RESULT_CANCELED and null.
        assertEquals(Arrays.asList(
                Arrays.asList("dispatchIntent", tokenA, 6, Activity.RESULT_OK, data),
                Arrays.asList("dispatchIntent", tokenA, 5, Activity.RESULT_CANCELED, null)), client.calls);
    }

    @Test
    public void serviceCallsGoToTheProcessThatRunsThePlugin() throws Exception {
        // ProxyManager is a process-wide singleton, so it is emptied before this test relies on
        // the connections it keeps.
        ProxyManager.getInstance().clear();
        ServiceInfo s1 = service("p.one.S1"), s2 = service("p.one.S2");
        // The hosting client is a real DockerProcess, which keeps the connections in ProxyManager.
        launch(pm, 1001, target("p.one", "p.one.Main"), DockerProcess.getInstance(), new Binder());
        IDockerClient caller = new FakeClient();
        IBinder connection1 = new Binder(), connection2 = new Binder();
        pm.bindService(caller, s1, connection1, new ComponentName("p.one", s1.name));
        pm.bindService(caller, s2, connection2, new ComponentName("p.one", s2.name));
        // s1 still has a bound connection, so stopping it is refused.
        assertFalse(pm.stopService(new Intent(), s1, 1001));
        pm.unbindService(caller, s1, connection1);
        // With its only connection unbound, s1 can now be stopped.
        assertTrue(pm.stopService(new Intent(), s1, 1001));
        assertFalse(pm.stopService(new Intent(), s2, 1001));
        ServiceInfo nowhere = service("p.none.S");
        nowhere.packageName = nowhere.processName = "p.none";
        // No process runs p.none, so there is nothing to stop.
        assertFalse(pm.stopService(new Intent(), nowhere, 1001));

        pm.onServiceCreated(s1, s1);
        pm.onServiceCreated(s2, s2);
        pm.onServiceDestroyed(s1, s1);
        // Only s2 is left after s1's destruction, and the package lookup matches "P.ONE" against
        // p.one regardless of case.
        assertEquals(Arrays.asList(new ComponentName("p.one", s2.name)), Arrays.asList(pm.getComponentsForPackage("P.ONE")));
        // p.one's service gets the stub of Plugin0, which runs p.one; p.two's one of a free process.
        ServiceInfo other = service("p.two.S");
        other.packageName = other.processName = "p.two";
        // p.one already runs in stub process 0, so its service gets that process's service stub.
        assertEquals(HOST + ".client.ServiceHost$P0", pm.acquireService(s1).name);
        assertEquals(HOST + ".client.ServiceHost$P1", pm.acquireService(other).name);
        // p.two takes the next free stub process, whose name is Plugin1.
        assertEquals(HOST + ":Plugin1", pm.acquireService(other).processName);
    }

    private static ServiceInfo service(String name) {
        ServiceInfo info = new ServiceInfo();
        info.packageName = info.processName = "p.one";
        info.name = name;
        return info;
    }

    /** The providers of a plugin process share its stub process's stub; another plugin's get a free one. */
    @Test
    public void pluginProvidersGetTheStubOfTheirProcess() throws Exception {
        ProviderInfo first = provider("p.one.First"), second = provider("p.one.Second");
        // Before any process reports, p.one's first provider gets the provider stub of process 0.
        ProviderInfo stub0 = pm.acquireProvider(first);
        assertEquals(HOST + ".stub.ContentProviderStub$StubP00", stub0.name);
        asCaller(1001);
        pm.reportMyProcessName(stub0.processName, null, null, new FakeClient());
        pm.onProviderCreated(stub0, first);
        // A second provider of p.one and a repeat of the first both resolve to the stub of the
        // process already running p.one.
        assertEquals(stub0.name, pm.acquireProvider(second).name);
        assertEquals(stub0.name, pm.acquireProvider(first).name);
        ProviderInfo other = provider("p.two.First");
        other.packageName = other.processName = "p.two";
        // p.two cannot share process 0, so it gets the stub of process 1.
        assertEquals(HOST + ".stub.ContentProviderStub$StubP01", pm.acquireProvider(other).name);

        asCaller(4242);
        // Pid 4242 never reported a process name; the items below show no entry for it.
        pm.onProviderCreated(stub0, second);
        // By the uid rule of asCaller, 11001 is pid 1001; its single item is named after the
        // plugin package, not the stub process.
        List items = pm.getProcessItems(11001);
        assertEquals(1, items.size());
        ActivityManager.RunningAppProcessInfo item = (ActivityManager.RunningAppProcessInfo) items.get(0);
        assertEquals("p.one", item.processName);
        assertEquals(1001, item.pid);
        assertEquals(0, pm.getProcessItems(14242).size());
    }

    private static ProviderInfo provider(String name) {
        ProviderInfo info = new ProviderInfo();
        info.packageName = info.processName = "p.one";
        info.name = name;
        return info;
    }

    @Test
    public void killAsksEachClientAndDropsUnreachableOnes() throws Exception {
        FakeClient one = new FakeClient(), two = new FakeClient();
        // Kill requests to this client are recorded and then fail with RemoteException.
        two.unreachable = true;
        ActivityInfo stub = launch(pm, 1001, target("p.one", "p.one.A"), one, new Binder());
        pm.onActivityCreated(stub, target("p.one", "p.one.B"), new Binder());
        launch(pm, 1002, target("p.two", "p.two.A"), two, new Binder());

        // A package with no live activities counts 0 and killPackages reports false.
        assertEquals(0, pm.killProcesses("p.none"));
        assertFalse(pm.killPackages(new HashSet<String>(Arrays.asList("p.none"))));
        // Two live activities of p.one, A and B, give a count of 2.
        assertEquals(2, pm.killProcesses("p.one"));
        assertTrue(pm.killPackages(new HashSet<String>(Arrays.asList("p.two"))));
        idleMain();
        // Waits up to 500 rounds of 10 ms for the kill call to reach one and for pid 1002 to be
        // dropped, since both happen off the test thread.
        for (int i = 0; i < 500 && (one.calls.isEmpty() || pm.getProcessPid(1002) != -1); i++) {
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList(Arrays.asList("killProcess")), one.calls);
        assertEquals(Arrays.asList(Arrays.asList("killProcess")), two.calls);
        // The reachable client keeps its process record after the kill request; only the client
        // whose call failed is dropped.
        assertEquals(1001, pm.getProcessPid(1001));
        assertEquals(-1, pm.getProcessPid(1002));
    }

    @Test
    public void deadProcessIsCleanedUp() throws Exception {
        FakeClient client = new FakeClient();
        IBinder tokenA = new Binder(), tokenB = new Binder();
        ActivityInfo stub = launch(pm, 1001, target("p.one", "p.one.A"), client, tokenA);
        pm.selectActivity(target("p.one", "p.one.B"), new Intent(), tokenA, 5);
        pm.onActivityCreated(stub, target("p.one", "p.one.B"), tokenB);
        assertEquals(new ComponentName("p.one", "p.one.A"), pm.getCallingActivity(tokenB));
        // The router's own process is never watched.
        asCaller(android.os.Process.myPid());
        // Registering from the router's own pid returns false, so nothing is linked for that
        // process.
        assertFalse(pm.registerCallback(null, new FakeClient()));

        // Fires the death recipients the router linked when pid 1001 reported its client.
        client.die();
        assertEquals(-1, pm.getProcessPid(1001));
        // B's calling activity is forgotten along with the dead process's activity records.
        assertNull(pm.getCallingActivity(tokenB));
        assertEquals(0, pm.getProcessItems(11001).size());
        // Its stub process is free for another plugin.
        assertEquals(PROXY + "0", pm.selectActivity(target("p.two", "p.two.A"), new Intent(), null, -1).name);
    }

    @Test
    public void pendingIntentsAreStartedByTheProcessThatMadeThem() throws Exception {
        // two installed plugins, each with an app id of its own
        for (String pkg : Arrays.asList("p.one", "p.two")) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            // Different uids per package so each intent sender can be checked for the plugin's own
            // virtual uid.
            info.applicationInfo.uid = pkg.equals("p.one") ? 10123 : 10124;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // A real DockerProcess with a real activity token for pid 1001, so a pending-intent start
        // becomes visible on the caller activity.
        launch(pm, 1001, target("p.one", "p.one.A"), DockerProcess.getInstance(), caller.getActivityToken());
        launch(pm, 1002, target("p.two", "p.two.A"), new FakeClient(), new Binder());
        IBinder sender1 = new Binder(), sender2 = new Binder();
        asCaller(1001);
        // The sender is registered under the calling pid, which ties it to the plugin that process
        // runs.
        pm.registerIntentSender(sender1, new Intent[]{new Intent("one")}, null);
        asCaller(1002);
        pm.registerIntentSender(sender2, new Intent[]{new Intent("two")}, null);
        // each sender keeps its plugin's virtual uid, as getVirtualUid gives it
        assertEquals(10123, pm.getVUidForIntentSender(sender1));
        assertEquals(10124, pm.getVUidForIntentSender(sender2));
        assertEquals("p.two", pm.getPackageNameForToken(sender2));
        // An unregistered sender answers -1 for the uid and null for the package.
        assertEquals(-1, pm.getVUidForIntentSender(new Binder()));
        assertNull(pm.getPackageNameForToken(new Binder()));

        Bundle data = new Bundle();
        data.putParcelable("com.selredex.double_another.OldIntent", new Intent("p.one.SHOW"));
        data.putParcelable("com.dopen.bridge.pending.calling.fillinintent", new Intent().putExtra("k", "v"));
        data.putInt("com.dopen.bridge.pending.calling.requestcode", 3);
        data.putInt("com.dopen.bridge.pending.calling.flagsmask", 0);
        data.putInt("com.dopen.bridge.pending.calling.flagsvalues", 0);
        data.putInt("com.dopen.bridge.pending.get.flags", 0);
        // Pid 4242 has no process record, so the request is refused with -1.
        assertEquals(-1, pm.dealPendingIntent(2, 4242, caller.getActivityToken(), data));
        // For pid 1001 the stored intent, filled in with the extras and request code 3 from the
        // bundle, is started from the caller activity after idling.
        assertEquals(0, pm.dealPendingIntent(2, 1001, caller.getActivityToken(), data));
        idleMain();
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals("p.one.SHOW", started.intent.getAction());
        assertEquals("v", started.intent.getStringExtra("k"));
        assertEquals(3, started.requestCode);
    }

    @Test
    public void notificationRecordsPerPluginPackage() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Untagged records get local ids in insertion order across all pids and packages: 1 here,
        // 2 for p.two below.
        DroidNotificationRecord plain = pm.insertNotification(1001, null, 5, "p.one");
        DroidNotificationRecord tagged = pm.insertNotification(1001, "t", 7, "p.one");
        DroidNotificationRecord other = pm.insertNotification(1002, null, 5, "p.two");
        assertEquals(1, plain.id);
        assertNull(plain.tag);
        assertEquals(7, tagged.id);
        // A tagged record keeps its id, and its tag joins pid, package, tag and id with
        // underscores.
        assertEquals("1001_p.one_t_7", tagged.tag);
        assertEquals(2, other.id);
        // Querying with the same pid, tag, id and package returns the stored record object itself.
        assertSame(plain, pm.queryNotification(1001, null, 5, "p.one"));
        for (DroidNotificationRecord record : Arrays.asList(plain, tagged, other)) {
            nm.notify(record.tag, record.id, new Notification());
        }

        pm.cancelNotificatoin(1001, "p.one");
        // Cancelling pid 1001's p.one removes both of its posted notifications, plain and tagged,
        // but leaves p.two's id 2.
        assertNull(shadowOf(nm).getNotification(null, 1));
        assertNull(shadowOf(nm).getNotification(tagged.tag, 7));
        assertNotNull(shadowOf(nm).getNotification(null, 2));
        // The cancelled record is gone, so this query makes a new record, which takes local id 3.
        assertNotSame(plain, pm.queryNotification(1001, null, 5, "p.one"));
        // An id with no record for p.two leaves its existing record untouched.
        pm.updateNotification(1002, "p.two", 99, null);
        assertSame(other, pm.queryNotification(1002, null, 5, "p.two"));
        pm.updateNotification(1002, "p.two", 5, null);
        // Updating id 5 issues the next local id: 1 and 2 from the inserts, 3 from the re-query
        // above, so 4.
        assertEquals(4, pm.queryNotification(1002, null, 5, "p.two").id);
        // The notification posted under the old id 2 stays posted after the update.
        assertNotNull(shadowOf(nm).getNotification(null, 2));
    }
}
