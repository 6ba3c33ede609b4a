/*
 * Runs inside a plugin process as the binder endpoint that other processes call, keeping one
 * static instance that create replaces and the static getters read. create must come first, then
 * init, which records the process identity, reports it through PluginManager, renames the process
 * and installs hooks once; several binder methods refuse to run until init has finished. Requests
 * that touch activities, results and process exit become messages on a ClientHandler, whose looper
 * thread calls back into startPendingActivity, sendResult or exitProcess. Other binder calls
 * forward to ProxyManager or ActivityRouter.
 */
package com.selredex.double_another.client;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;

import com.selredex.double_another.util.ReflectUtil;
import com.selredex.double_another.core.PluginProcessManager;
import com.selredex.double_another.hook.proxy2.ServiceHooks;
import com.selredex.double_another.plugin.PluginManager;
import com.selredex.double_another.router.ActivityRouter;
import com.selredex.helper.Log;
import com.selredex.process.PluginEnvironment;

import java.util.List;

import ref.android.app.ActivityThreadRef;
import mirror.android.ddm.AppNameHandlerRef;
import mirror.android.ddm.LegacyAppNameHandlerRef;
import mirror.android.os.ProcessRef;

/**
 * 此类是运行于插件进程内部，提供给内部使用的
 * 此类在不同的进程，有不同的初始化数据
 */
public class DockerProcess extends IDockerClient.Stub {
    private static final String TAG = DockerProcess.class.getSimpleName();

    /**
     * Real kernel uid and pid of this process, read once at class load; PID is what init logs, as
     * opposed to virtualPid.
     */
    public static final int UID = Process.myUid();
    public static final int PID = Process.myPid();

    /**
     * Set by create; the static getters other than getContext dereference it, so they throw
     * NullPointerException if called before create.
     */
    private static DockerProcess instance;
    private Context context;
    private Object activityThread;
    private String processName;
    private String packageName;
    private int userId;
    /**
     * create fetches the activity thread only for pid >= 0, and -1 also makes setProcessInfo skip
     * reporting and isVirtualProcess return false.
     */
    private int virtualPid;
    /**
     * checkInitialized and isInitialized read this under the monitor on this, so they wait while
     * init is still installing hooks.
     */
    private volatile boolean initialized;
    private boolean started;
    /**
     * The no-argument Handler constructor binds to the calling thread's Looper, so messages run on
     * the thread that called create, not on the binder threads that post them.
     */
    private Handler handler = new ClientHandler(this);

    /**
     * Replaces any earlier instance on every call; for pid >= 0 it also captures the current
     * ActivityThread through the reflective ref, which getActivityThread later returns.
     */
    public static DockerProcess create(int pid) {
        instance = new DockerProcess(pid);

        if (pid >= 0) {
            instance.activityThread = ActivityThreadRef.currentActivityThread.invoke();
        }
        return instance;
    }

    public static DockerProcess getInstance(){
        return instance;
    }

    private DockerProcess(int pid) {
        this.virtualPid = pid;
    }

    /**
     * Only the first call does the setup; later calls return true without using their arguments.
     */
    public final boolean init(Context ctx, int userId, String processName, String packageName) {
        if (ctx.getApplicationContext() != null) {
            ctx = ctx.getApplicationContext();
        }

        synchronized (this) {
            if (!initialized) {
                Log.i(TAG, "pack = " + processName + " proc = " + packageName + " pid = " + PID);
                context = ctx;
                // Process identity is stored first, so the static getters already return it while
                // the hooks below are being installed.
                setProcessInfo(userId, virtualPid, packageName, processName, false);

                HookManager.init(context, null);

                ProxyManager.install(context);

                // Set before the virtual-only hooks; if one of those throws, initialized stays
                // true and the exception leaves init.
                initialized = true;

                // A process created with pid -1 gets only HookManager and ProxyManager; the
                // bootstrap and the service, base and provider hooks run just in virtual
                // processes.
                if (isVirtualProcess()) {
                    ClientBootstrap.prepare();
                    ServiceHooks.installAll(context);
                    com.selredex.double_another.hook.BaseHook.installAll(context);
                    HookManager.getInstance().fixProviders(context);
                }
            }
        }
        return initialized;
    }

    public final boolean isInitialized() {
        synchronized (this) {
            return initialized;
        }
    }

    public static void restartService(Context context, int startId, Intent service) {
        Log.e(TAG, "Retry start service which in wrong process.");
        // A null service only logs; otherwise the service intent is started again through
        // PluginManager.
        if (service != null) {
            PluginManager.getInstance().startServiceByService(service);
        }

    }

    private void setProcessInfo(int userId, int vpid, String pkg, String proc, boolean stub) {
        this.userId = userId;
        this.virtualPid = vpid;
        this.packageName = pkg;
        this.processName = proc;

        // A virtual process reports its real process name, the plugin package and process names
        // and the sClient binder to PluginManager; a RemoteException from that report is logged
        // and setup continues.
        if (this.virtualPid != -1) {
            try {
                if (false) {
                    throw (RemoteException) null;
                }
                Log.i(TAG,
                        "pid: " + PID + " vpid: " + virtualPid
                                + " opn: " + PluginEnvironment.getProcessName()
                                + " pn: " + pkg + " pg: " + proc
                                + " client: " + PluginProcessManager.sClient);
                // Report name
                PluginManager.getInstance().reportMyProcessName(PluginEnvironment.getProcessName(), pkg, proc, PluginProcessManager.sClient);
            } catch (RemoteException e) {
                Log.e(TAG, "ERROR: report - " + e.getMessage());
            }
        }

        // For a non-negative user id the visible process name becomes proc: argv[0] through
        // ProcessRef, and the DDM app name through the two-argument setter on API 17 and later or
        // the one-argument one before.
        if (userId >= 0) {
            ProcessRef.setArgV0.invoke(proc);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
               AppNameHandlerRef.setAppName.invoke(proc, 0);
            } else {
               LegacyAppNameHandlerRef.setAppName.invoke(proc);
            }
        }

    }


    public static int getUserId() {
        return instance.userId;
    }

    public static String getPackageName() {
        return instance.packageName;
    }

    public static String getProcessName() {
        return instance.processName;
    }

    public static Object getActivityThread() {
        return instance.activityThread;
    }

    public static Context getContext() {
        // The only getter that tolerates a missing instance, returning null before create.
        return instance == null ? null : instance.context;
    }

    public static boolean isVirtualProcess() {
        return instance.virtualPid != -1;
    }

    /**
     * Throws rather than returning, so the binder methods that call it stop before touching
     * ProxyManager.
     */
    private void checkInitialized() {
        synchronized (this) {
            if (!initialized) {
                throw new RuntimeException("Docker Process is not initialized!!!");
            }
        }
    }

    @Override
    public int getVersion() {
        // Besides returning 0, this marks the process started, prepares ActivityRouter and clears
        // ProxyManager; killProcess calls it for the same reset before exiting.
        checkInitialized();
        started = true;
        ActivityRouter.prepare();
        ProxyManager.getInstance().clear();
        return 0;
    }

    @Override
    public int getPidByPackage(String pkg) {
        checkInitialized();
        return ProxyManager.getInstance().getPidByPackage(pkg);
    }

    @Override
    public IBinder acquireProviderBinder(ProviderInfo info) {
        throw new RuntimeException("Not implemented. refactor-service.");
    }

    @Override
    public void registerClient(IDockerClient client, IBinder manager) {
        checkInitialized();
        ProxyManager.getInstance().registerClient(client, manager);
    }

    @Override
    public void registerServiceClient(IDockerClient client, IBinder manager, ComponentName cn) {
        checkInitialized();
        ProxyManager.getInstance().registerServiceClient(cn, client, manager);
    }

    @Override
    public boolean isComponentAllowed(ComponentName cn, int pid) {
        checkInitialized();
        return ProxyManager.getInstance().isComponentAllowed(cn, pid);
    }

    @Override
    public boolean startActivities(IBinder container, Intent[] intents, Bundle options) {
        throw new RuntimeException("Not implemented. refactor-service.");
    }

    /**
     * Reached from ClientHandler on MSG_KILLPROCESS_REQUEST.
     */
    final void exitProcess() {
        System.exit(0);
    }

    private void sendExitMessage() {
        Message msg = handler.obtainMessage();
        msg.what = MSG_KILLPROCESS_REQUEST;
        // killProcess returns right after posting, so its binder reply goes out before the exit,
        // which comes at least 100 ms later.
        handler.sendMessageDelayed(msg, 100);
    }

    @Override
    public List getRunningPlugins() {
        checkInitialized();
        return ProxyManager.getInstance().getRunningPlugins();
    }

    @Override
    public int queryPid(IBinder container) {
        return ActivityRouter.getPidByToken(container);
    }

    @Override
    public void killProcess() {
        // Throws if init has not run, because getVersion checks it, and then no exit is scheduled.
        getVersion();
        sendExitMessage();
    }

    /**
     * what codes shared with ClientHandler's switch; a new code needs a case there too.
     */
    static final int MSG_DOPENDINGINTENT_REQUEST = 1;
    static final int MSG_DORESULT_REQUEST = 2;
    static final int MSG_KILLPROCESS_REQUEST = 3;


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    void startPendingActivity(Message msg) {
        Log.i(TAG, "doPendingIntentActivity  msg:" + msg.toString());

        // startPlugin also queues type 3, but only type 2 is acted on; other types return here
        // without starting anything.
        if (msg.arg1 != 2) {
            return;
        }

        PendingRequest req = (PendingRequest) msg.obj;
        Bundle options = req.options;
        // All keys come from the one bundle passed to startPlugin; the three Integer values are
        // unboxed, so a missing key throws NullPointerException on the handler thread.
        Bundle startOptions = options.getBundle("com.dopen.bridge.pending.get.options");
        Intent target = options.getParcelable("com.selredex.double_another.OldIntent");

        Intent fillinIntent = options.getParcelable("com.dopen.bridge.pending.calling.fillinintent");
        Bundle callingOptions = (Bundle) options.get("com.dopen.bridge.pending.calling.options");

        int requestCode = (Integer) options.get("com.dopen.bridge.pending.calling.requestcode");
        int mask = (Integer) options.get("com.dopen.bridge.pending.calling.flagsmask");
        int flags = (Integer) options.get("com.dopen.bridge.pending.calling.flagsvalues");

        int getFlags = (Integer) options.get("com.dopen.bridge.pending.get.flags");
        // getFlags is passed as fillIn's copy flags, deciding which fields of fillinIntent may
        // overwrite ones already set in target.
        target.fillIn(fillinIntent, getFlags);

        // The two lowest bits of the mask are ignored.
        int changeableMask = mask & ~3;
        // Only bits in changeableMask take their value from flags; the rest keep target's.
        // Example: mask 0x10000003, flags 0x10000000 and target flags 0x1 give changeableMask
        // 0x10000000 and a result of 0x10000001.
        target.setFlags(~changeableMask & target.getFlags() | flags & changeableMask);

        // The token arrives through startPlugin; ActivityRouter maps it back to a live Activity.
        Context activity = ActivityRouter.findActivity(req.token);

        // If the token maps to no live activity, the host context starts the intent, and no result
        // comes back.
        if (activity == null) {
            activity = PluginManager.getInstance().getHostContext();
        }

        // A result is requested only for a non-negative request code started from a real Activity;
        // otherwise a plain start is used and the request code is dropped.
        if (requestCode >= 0 && activity instanceof Activity) {
            ((Activity) activity).startActivityForResult(target, requestCode, startOptions);
        } else {
            // Starting from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK; it is also
            // added when an Activity is present but requestCode is negative.
            target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            activity.startActivity(target, startOptions);
        }
    }

    /**
     * Carries startPlugin's bundle and token from the binder thread to the handler in msg.obj.
     */
    private static class PendingRequest {
        Bundle options;
        IBinder token;

        PendingRequest(Bundle options, IBinder token) {
            this.options = options;
            this.token = token;
        }
    }

    /**
     * Holds one dispatchIntent call, handed to sendResult through msg.obj.
     */
    private static class ActivityResult {
        int requestCode;
        int resultCode;
        Intent data;
        IBinder token;

        public ActivityResult(int requestCode, int resultCode, Intent data, IBinder token) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
            this.token = token;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    void sendResult(Message msg) {
        ActivityResult ar = (ActivityResult) msg.obj;
        Activity activity = ActivityRouter.findActivity(ar.token);
        Log.i(TAG, "doForResult  requestCode=" + ar.requestCode
                + " resultCode=" + ar.resultCode
                + " act:" + (activity != null ? activity.toString() : "null"));
        // A result for an activity that is gone, finishing or destroyed is dropped silently.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        try {
            // Reads the Activity's private stopped flag by reflection, and a stopped activity gets
            // nothing either; if the field cannot be read, the error is printed and delivery goes
            // ahead.
            Boolean mStopped = (Boolean) ReflectUtil.getField(activity, "mStopped");
            if (mStopped) {
                return;
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // createPendingResult gives a PendingIntent that delivers to this activity's
        // onActivityResult under ar.requestCode; sending it with resultCode and data replays the
        // result there, and FLAG_UPDATE_CURRENT lets a repeat for the same request code reuse it.
        PendingIntent pendingResult = activity.createPendingResult(ar.requestCode, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pendingResult.send(activity, ar.resultCode, ar.data);
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int startPlugin(int type, IBinder token, Bundle bundle) {
        Log.i(TAG, "dealPendingIntent  type:"
                + type
                + " token:"
                + token
                + " info:"
                + (bundle != null ? bundle.toString() : "null"));

        // Returns -1 for any type other than 2 or 3; accepted types return 0 at once, before
        // anything is started on the handler thread.
        if (type != 2 && type != 3) {
            return -1;
        }

        Message msg = Message.obtain();
        msg.what = MSG_DOPENDINGINTENT_REQUEST;
        msg.arg1 = type;
        msg.obj = new PendingRequest(bundle, token);
        handler.sendMessage(msg);

        return 0;
    }

    @Override
    public boolean dispatchIntent(IBinder token, int requestCode, int resultCode, Intent data) {
        Message msg = Message.obtain();
        msg.what = MSG_DORESULT_REQUEST;
        msg.obj = new ActivityResult(requestCode, resultCode, data, token);
        // Delivery happens at least 100 ms later on the handler thread, and true is returned even
        // if sendResult later drops the result.
        handler.sendMessageDelayed(msg, 100);
        return true;
    }

}
