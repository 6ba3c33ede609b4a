/*
 * Maps components of plugin apps onto stub activities, services, providers and receivers, and
 * tracks which client process hosts each target. Activity, service and provider requests share one
 * selection path: reuse the process the target already runs in (per ProcessRegistry) and take a
 * stub from StubPool, or else bind the target to the first free stub process listed for its
 * process name. Lifecycle reports from clients update ProcessRegistry and ActivityStack, and a
 * dead pid gives back its stub and broadcast receivers. Launches, kill requests and result
 * delivery are posted as numbered messages to a Handler and run later on the router's thread.
 * Calls on the activity stack, broadcast center or notification manager work only after attach has
 * created them.
 */
package com.selredex.double_another.router;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.special.Binder;

import com.selredex.double_another.client.DockerProcess;
import com.selredex.double_another.client.IActivityCallback;
import com.selredex.double_another.client.IDockerClient;
import com.selredex.double_another.reflect.ReflectUtil;
import com.selredex.double_another.plugin.IApplicationCallback;
import com.selredex.double_another.plugin.PackageSetting;
import com.selredex.double_another.service.DroidNotificationManager;
import com.selredex.double_another.service.DroidNotificationRecord;
import com.selredex.helper.ThemeHelper;
import com.selredex.helper.Log;
import com.selredex.helper.compat.ActivityThreadCompat;
import com.selredex.helper.compat.MyRunningTask;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Most calls arrive from client processes. The methods marked synchronized serialise stub
 * selection, so two callers cannot claim the same free stub process at once.
 */
public class ActivityRouter extends BaseRouter {
    private ProcessRegistry processRegistry;
    private ActivityStack activityTracker;
    private StubPool stubPool;
    private BroadcastCenter receiverRegistry;
    private DroidNotificationManager notificationRouter;
    /**
     * Keys are target activity class names and values are IActivityCallback binders. startActivity
     * adds an entry and onActivityCreated consumes it once, so a second launch of the same class
     * before it is created replaces the earlier binder.
     */
    private Map pendingCallbacks;
    static final String TAG = ActivityRouter.class.getSimpleName();
    private final static Comparator COMPARATOR = new ProcessComparator();

    private class EventHandler extends Handler {

        /**
         * Each message sent by this class is handled here on the handler's thread, in the order it
         * was sent.
         */
        @Override
        public void handleMessage(Message msg) {
            // Codes: 1 launch (startActivity), 5 kill request, 6 binder state, 7 kill a process
            // list, 8 deliver a result. Code 4 and any unknown code only log a warning.
            switch (msg.what) {
                case 1:
                    ActivityRouter.this.handleLaunchActivity(msg);
                    break;
                case 2:
                    ActivityRouter.this.handleMessageTwo(msg);
                    break;
                case 3:
                    ActivityRouter.this.handleMessageThree(msg);
                    break;
                case 4:
                default:
                    Log.w(TAG, "Unknown event");
                    break;
                case 5:
                    ActivityRouter.this.handleRequestKillProcess(msg);
                    break;
                case 6:
                    ActivityRouter.this.handleBinderStateChanged(msg);
                    break;
                case 7:
                    ActivityRouter.this.handleKillProcesses(msg);
                    break;
                case 8:
                    ActivityRouter.this.handleForResult(msg);
            }

        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the router, so
     * that thread must already have a Looper or construction throws.
     */
    private Handler handler = new EventHandler();

    /**
     * Only the stub pool, the process registry and the callback map exist after construction. The
     * activity stack, broadcast center and notification manager stay null until attach runs.
     */
    public ActivityRouter(Context context) {
        super(context);
        this.stubPool = new StubPool();
        this.processRegistry = new ProcessRegistry();
        this.pendingCallbacks = new HashMap(1);
    }

    /**
     * Order matters here. ThemeHelper must be initialised before selectActivity calls getInstance,
     * and the registry must be initialised before ActivityStack is built on that same registry
     * instance.
     */
    @Override
    public void attach(PackageSetting setting) throws PackageManager.NameNotFoundException {
        super.attach(setting);
        ThemeHelper.init(this.context);
        this.stubPool.init(this.context);
        this.processRegistry.init(this.context);
        this.activityTracker = new ActivityStack(this.processRegistry, this.context);
        this.receiverRegistry = new BroadcastCenter(this.context, this.packageSetting, this);
        this.notificationRouter = new DroidNotificationManager(this.context);
    }

    /**
     * The registry is cleared before the stub pool is released, so no record still points at a
     * released stub during the release.
     */
    @Override
    public void stop() {
        this.processRegistry.clear();
        this.stubPool.release();
        this.checkLifecycle();
        super.stop();
    }

    /**
     * Runs cleanup in a set order: process record, its activities on the stack, its stub, and the
     * receivers registered under the pid, all before the base class handles the death.
     */
    @Override
    protected void onPidDied(int pid, int uid) {
        ProcessRegistry.ProcessRecord record = this.processRegistry.removeProcess(pid, uid);
        this.activityTracker.removeActivitiesByPid(pid, uid);
        // A stub goes back to the pool only when the removed record names both a package and a
        // process and passes isValid. Otherwise the stub stays marked as taken.
        if(record != null && record.processName != null && record.packageName != null && record.isValid()) {
            this.stubPool.releaseStub(record.packageName, record.processName);
        }

        this.receiverRegistry.removeReceiversByPid(pid);
        this.checkLifecycle();
        super.onPidDied(pid, uid);
    }

    /**
     * Returns false, and registers nothing, when the call comes from this router's own process.
     * Only other processes reach the base-class registration.
     */
    @Override
    public boolean registerCallback(int callingPid, int callingUid, IApplicationCallback callback, IBinder binder) {
        boolean registered = false;
        if(callingPid != android.os.Process.myPid()) {
            registered = super.registerCallback(callingPid, callingUid, callback, binder);
            Log.i(TAG, "registerApplicationCallback callingPid : %d,  curPid %d", new Object[]{Integer.valueOf(callingPid), Integer.valueOf(DockerProcess.PID)});
        }

        return registered;
    }

    /**
     * Example: a target whose process has not started yet, with stub processes P1 (busy) and P2
     * (free) listed for its process name, skips stage one, skips P1 and binds to P2's first
     * provider stub. If nothing is free, a RemoteException is thrown that the signature does not
     * declare.
     */
    @Override
    public synchronized ProviderInfo acquireProvider(int pid, int uid, ProviderInfo targetInfo) {
        this.checkLifecycle();
        String processName = this.processRegistry.findProcessName(targetInfo);
        if(processName != null) {
            List stubs = this.stubPool.findStubs(processName, targetInfo);
            Iterator iterator = stubs.iterator();

            while(iterator.hasNext()) {
                ProviderInfo stubInfo = (ProviderInfo)iterator.next();
                // In a process that is already running, the first provider stub not yet bound to
                // another provider is reserved for this target.
                if(!this.processRegistry.isBusy(stubInfo)) {
                    this.processRegistry.bindProvider(stubInfo, targetInfo);
                    return stubInfo;
                }
            }
        }

        // This stage is also reached when the target's process is known but every provider stub in
        // it is busy.
        for (String aStubProcess : this.stubPool.getStubProcesses(targetInfo.processName)) {
            List stubs = this.stubPool.findStubs(aStubProcess, targetInfo);
            if (stubs.size() > 0 && !this.processRegistry.isProcessBusy(aStubProcess)) {
                ProviderInfo stubInfo = (ProviderInfo) stubs.get(0);
                this.processRegistry.attachComponent(stubInfo, targetInfo);
                return stubInfo;
            }
        }
        // sneakyThrow is typed to return RuntimeException only so that this throw statement
        // compiles. The object actually thrown is the RemoteException.
        throw sneakyThrow(this.createException("没有可用的进程了"));
    }

    /**
     * The RemoteException carries no message of its own. The text is kept on the RuntimeException
     * set as its cause.
     */
    private RemoteException createException(String message) {
        RemoteException exception = new RemoteException();
        RuntimeException cause = new RuntimeException(message);
        exception.initCause(cause);
        return exception;
    }

    /**
     * Receiver stubs come from the pool, which is handed the registry so it can take process state
     * into account.
     */
    @Override
    public synchronized ActivityInfo getStubReceiver(ActivityInfo targetInfo) throws RemoteException {
        return this.stubPool.getStubReceiver(this.processRegistry, targetInfo);
    }

    @Override
    public ServiceInfo resolveService(int pid, int uid, ServiceInfo info) {
        return null;
    }

    @Override
    public String getProcessNameForPid(int pid) {
        return processRegistry.getProcessNameForPid(pid);
    }

    /**
     * Works like acquireProvider, with one difference. Inside a process that is already known, the
     * first matching stub is returned without a busy check and without binding, so several
     * services can share one stub.
     */
    @Override
    public synchronized ServiceInfo acquireService(int pid, int uid, ServiceInfo targetInfo) {
        this.checkLifecycle();
        String processName = this.processRegistry.findProcessName(targetInfo);
        if(processName != null) {
            List stubs = this.stubPool.findStubs(processName, targetInfo);
            Log.d(TAG, "stubInfos counts : %d, %s", new Object[]{Integer.valueOf(stubs.size()), targetInfo.toString() });
            if(stubs.size() > 0) {
                return (ServiceInfo)stubs.get(0);
            }
        }

        for (String aStubProcess : this.stubPool.getStubProcesses(targetInfo.processName)) {
            List stubs = this.stubPool.findStubs(aStubProcess, targetInfo);
            if (stubs.size() > 0 && !this.processRegistry.isProcessBusy(aStubProcess)) {
                ServiceInfo stubInfo = (ServiceInfo) stubs.get(0);
                this.processRegistry.attachComponent(stubInfo, targetInfo);
                return stubInfo;
            }
        }
        throw sneakyThrow(this.createException("没有可用的进程了"));
    }

    /**
     * The registry is updated before the stack node is added. A one-shot callback left by
     * startActivity for this class is then notified, and removed even if the remote call fails.
     */
    @Override
    public void onActivityCreated(int pid, int uid, ActivityInfo fakeInfo, ActivityInfo targetInfo, IBinder client) {
        this.processRegistry.onActivityCreated(pid, uid, fakeInfo, targetInfo);
        this.activityTracker.addNodeToStack(fakeInfo, targetInfo, pid, client);
        IBinder callbackBinder = (IBinder)this.pendingCallbacks.get(targetInfo.name);
        if(callbackBinder != null) {
            IActivityCallback callback = IActivityCallback.Stub.asInterface(callbackBinder);

            try {
                callback.onActivityCreate();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            this.pendingCallbacks.remove(targetInfo.name);
        }

    }

    /**
     * Activity被销毁
     */
    @Override
    public void onActivityDestroyed(int pid, int uid, ActivityInfo fakeInfo, ActivityInfo targetInfo, IBinder client) {
        // The registry is updated first, then the activity's node is taken off the stack.
        this.processRegistry.onActivityDestroyed(pid, uid, fakeInfo, targetInfo);
        this.activityTracker.removeNodeFromStack(fakeInfo, targetInfo, pid, client);
        this.checkLifecycle();
    }

    @Override
    public void onNewIntent(int pid, int uid, ActivityInfo fakeInfo, ActivityInfo targetInfo, Intent intent) {
        this.processRegistry.onNewIntent(pid, uid, fakeInfo, targetInfo);
    }

    @Override
    public void onServiceCreated(int pid, int uid, ServiceInfo fakeInfo, ServiceInfo targetInfo) {
        this.processRegistry.onServiceCreated(pid, uid, fakeInfo, targetInfo);
    }

    @Override
    public void onServiceDestroyed(int pid, int uid, ServiceInfo fakeInfo, ServiceInfo targetInfo) {
        this.processRegistry.onServiceDestroyed(pid, uid, fakeInfo, targetInfo);
        this.checkLifecycle();
    }

    @Override
    public void onProviderCreated(int pid, int uid, ProviderInfo fakeInfo, ProviderInfo targetInfo) {
        this.processRegistry.onProviderCreated(pid, uid, fakeInfo, targetInfo);
    }

    /**
     * The client's record is filled in first, then the stub process is marked used in the pool so
     * it is not offered as free again.
     */
    @Override
    public void  onClientAttached(int cpid, int cuid, String stubProc, String targProc, String targPack, IBinder client, int pending) {
        Log.v(TAG, "cpid = " + cpid + " cuid = "+ cuid + " stubProc = " + stubProc
                + " targProc = " + targProc + " targPack = " + targPack + " client = " + client);
        this.processRegistry.onClientAttached(cpid, stubProc, targProc, targPack, client, pending);
        this.stubPool.markUsed(stubProc);
    }

    /**
     * Hands out a new ArrayList, so callers can change the list without touching the registry's
     * own collection.
     */
    @Override
    public List getProcessItems(int uid) {
        return new ArrayList(this.processRegistry.getProcessItems(uid));
    }

    /**
     * The stub style is chosen from the target's theme. If the theme is translucent, floating or
     * shows the wallpaper, a translucent stub is requested. The value returned in launchMode comes
     * from ActivityStack, and handleLaunchActivity later adds it to the stub intent's flags.
     */
    @Override
    public synchronized ActivityInfo selectActivity(int pid, int uid, ActivityInfo targetInfo, Intent intent, IBinder token, int callerId) {
        boolean translucentStyle = false;
        boolean isTranslucent = false;
        boolean isFloating = false;
        boolean showWallpaper = false;

        try {
            // The internal styleable class is read by reflection. Window is the attribute array,
            // and the three integers are positions in the TypedArray that ThemeHelper builds from
            // it.
            Class styleableClass = Class.forName("com.android.internal.R$styleable");
            int[] windowAttrs = (int[]) ReflectUtil.getStaticValue(styleableClass, "Window");
            int translucentIndex = ((Integer)ReflectUtil.getStaticValue(styleableClass, "Window_windowIsTranslucent")).intValue();
            int floatingIndex = ((Integer)ReflectUtil.getStaticValue(styleableClass, "Window_windowIsFloating")).intValue();
            int wallpaperIndex = ((Integer)ReflectUtil.getStaticValue(styleableClass, "Window_windowShowWallpaper")).intValue();
            ThemeHelper.ThemeInfo themeInfo = ThemeHelper.getInstance().getThemeInfo(targetInfo.packageName, targetInfo.theme, windowAttrs);
            if(themeInfo != null && themeInfo.attrs != null) {
                isTranslucent = themeInfo.attrs.getBoolean(translucentIndex, false);
                isFloating = themeInfo.attrs.getBoolean(floatingIndex, false);
                showWallpaper = themeInfo.attrs.getBoolean(wallpaperIndex, false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if(isTranslucent || isFloating || showWallpaper) {
            translucentStyle = true;
        }

        String processName = this.processRegistry.findProcessName(targetInfo);
        ActivityInfo result;
        if(processName != null) {
            // Known process: the first stub of that process with the right style is used, and the
            // stack matches the launch against existing tasks instead of calling redirectStart.
            ActivityInfo stubInfo = (ActivityInfo)this.stubPool.findStubs(processName, targetInfo, translucentStyle).get(0);
            int launchMode = this.activityTracker.tryUpdateMatchStack(intent, targetInfo, stubInfo, token, callerId);
            // The pool's stub info is copied before launchMode is overwritten, so the pool's own
            // entry keeps its value.
            result = new ActivityInfo(stubInfo);
            result.launchMode = launchMode;
            return result;
        } else {
            // New process: the first stub process for this process name that is not busy is bound
            // to the target. The stack records the redirected start, and that also supplies the
            // launch mode.
            for (String aStubProcess : this.stubPool.getStubProcesses(targetInfo.processName)) {
                List stubs = this.stubPool.findStubs(aStubProcess, targetInfo, translucentStyle);
                if (!this.processRegistry.isProcessBusy(aStubProcess)) {
                    ActivityInfo stubInfo = (ActivityInfo) stubs.get(0);
                    this.processRegistry.attachComponent(stubInfo, targetInfo);
                    int launchMode = this.activityTracker.redirectStart(stubInfo, intent, targetInfo, token, callerId);
                    result = new ActivityInfo(stubInfo);
                    result.launchMode = launchMode;
                    return result;
                }
            }
            throw sneakyThrow(this.createException("没有可用的进程了"));
        }
    }

    /**
     * Uses the same two-stage choice as selectActivity, without theme styles and without touching
     * the activity stack. This method declares the RemoteException and throws it directly.
     */
    @Override
    public synchronized ActivityInfo resolveActivity(ActivityInfo targetInfo) throws RemoteException {
        String processName = this.processRegistry.findProcessName(targetInfo);
        if(processName != null) {
            return (ActivityInfo)this.stubPool.findStubs(processName, targetInfo).get(0);
        } else {
            for (String aStubProcess : this.stubPool.getStubProcesses(targetInfo.processName)) {
                if(!this.processRegistry.isProcessBusy(aStubProcess)) {
                    ActivityInfo stubInfo = (ActivityInfo) this.stubPool.findStubs(aStubProcess, targetInfo).get(0);
                    this.processRegistry.attachComponent(stubInfo, targetInfo);
                    return stubInfo;
                }
            }

            throw this.createException("没有可用的进程了");
        }
    }

    /**
     * Asks the client process hosting the service for the pid of a package and returns it. It
     * returns 0 when no hosting client binder is found, because asInterface yields null for a null
     * binder, and also when the remote call fails.
     */
    @Override
    public int getServiceMimeType(IDockerClient client, ServiceInfo service, String pkgname) {
        Log.i(TAG, "getMIMEType client:" + client + " service:"
                + pkgname + " serviceInfo:" + (service != null ? service.toString() : null));
        IBinder binder = this.processRegistry.getClientBinder(service);
        if(binder == null) {
            Log.w(TAG, "No find clientBinder");
        }

        IDockerClient dockerClient = IDockerClient.Stub.asInterface(binder);
        if(dockerClient != null) {
            try {
                return dockerClient.getPidByPackage(pkgname);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Forwards the binding to the client process that hosts the service. When that process has no
     * binder, only a warning is logged and nothing is forwarded.
     */
    @Override
    public void bindService(IDockerClient client, ServiceInfo service, IBinder token, ComponentName name) {
        Log.i(TAG, "bindService IBinder:" + token + " service:"
                + name + " serviceInfo:" + (service != null ? service.toString() : null ));
        IBinder binder = this.processRegistry.getClientBinder(service);
        if(binder == null) {
            Log.w(TAG, "No find clientBinder");
        }

        IDockerClient dockerClient = IDockerClient.Stub.asInterface(binder);
        if(dockerClient != null) {
            try {
                dockerClient.registerServiceClient(client, token, name);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Passes the client and the connection binder to the hosting process's registerClient. As in
     * bindService, a missing host binder leaves the call as a logged no-op.
     */
    @Override
    public void unbindService(IDockerClient client, ServiceInfo service, IBinder connection) {
        Log.i(TAG, "unbindService IBinder:" + connection
                + " serviceInfo:" + (service != null ? service.toString() : null));
        IBinder binder = this.processRegistry.getClientBinder(service);
        if(binder == null) {
            Log.w(TAG, "No find clientBinder");
        }

        IDockerClient dockerClient = IDockerClient.Stub.asInterface(binder);
        if(dockerClient != null) {
            try {
                dockerClient.registerClient(client, connection);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns the hosting client's isComponentAllowed answer for the service's component and the
     * given pid. It returns false when no host binder exists or when the remote call fails.
     */
    @Override
    public boolean stopService(Intent intent, ServiceInfo service, int pid) {
        Log.i(TAG, "stopService targetIntent:" + ((intent != null) ? intent.toString() : null)
                + " serviceInfo:" + ((service != null) ? service.toString() : null));
        IBinder binder = this.processRegistry.getClientBinder(service);
        boolean result = false;
        if(binder == null) {
            Log.w(TAG, "No find clientBinder");
        }

        IDockerClient dockerClient = IDockerClient.Stub.asInterface(binder);
        if(dockerClient == null) {
            return false;
        } else {
            try {
                result =   dockerClient.isComponentAllowed(
                        new ComponentName(service.packageName, service.name), pid);
            } catch (RemoteException e) {
                e.printStackTrace();
                result = false;
            }
            return result;
        }
    }

    /**
     * The process name stored with the receiver comes from the record for the pid, not from the
     * caller. An unknown pid registers nothing, while a known pid with a null process name is
     * still registered after a warning.
     */
    @Override
    public void registerReceiver(int pid, String packageName, IntentFilter filter, IBinder receiver, String userId, String kernelId) {
        ProcessRegistry.ProcessRecord record = this.processRegistry.getRecordByPid(pid);
        if(record == null) {
            Log.e(TAG, "No process to register receiver");
        } else {
            if(record.processName == null) {
                Log.w(TAG,"addRegisterReceiver callingPid=%d  targetProcessName=null", new Object[]{Integer.valueOf(pid)});
            }

            this.receiverRegistry.addRegisterReceiver(pid, packageName, record.processName, filter, receiver, userId, kernelId);
        }
    }

    private void handleMessageTwo(Message msg) {
    }

    /**
     * Removes the receiver that is registered under this package and action.
     */
    @Override
    public void handleResult(String packageName, String action, IBinder receiver) {
        this.receiverRegistry.removeRegisterReceiver(packageName, action, receiver);
    }

    /**
     * Returns -1 before attach has created the broadcast center.
     */
    @Override
    public int enqueueBroadcast(int pid, Intent intent, String resolvedType, List receivers, Bundle extras, String[] permissions) {
        return this.receiverRegistry != null?this.receiverRegistry.enqueueBroadcast(pid, intent, resolvedType, receivers, extras, permissions):-1;
    }

    private void handleMessageThree(Message msg) {
    }

    /**
     * Does no work inline. It only queues message 5 with the pid in arg1.
     */
    @Override
    public void requestKillProcess(int pid) {
        Message message = Message.obtain();
        message.what = 5;
        message.arg1 = pid;
        this.handler.sendMessage(message);
    }

    /**
     * Queues message 6, with liveness packed as 1 or 0 in arg1 and the binder in obj.
     */
    @Override
    public void onBinderStateChanged(IBinder binder, boolean alive) {
        Message message = Message.obtain();
        message.what = 6;
        message.arg1 = alive?1:0;
        message.obj = binder;
        this.handler.sendMessage(message);
    }

    private void handleRequestKillProcess(Message msg) {
    }

    private void handleBinderStateChanged(Message msg) {
    }

    /**
     * Runs on the handler thread for message 1. It picks a stub activity, packs the original
     * intent and the target info into a new intent aimed at the stub, and starts it. pid and uid
     * are passed as 0 because the real caller is no longer known here.
     */
    private void handleLaunchActivity(Message msg) {
        LaunchRequest request = (LaunchRequest)msg.obj;
        Intent originalIntent = request.intent;

        try {
            ActivityInfo stubInfo = this.selectActivity(0, 0, request.info,
                    request.intent, request.binder, request.callerId);
            if(stubInfo != null) {
                ComponentName stubComponent = new ComponentName(stubInfo.packageName, stubInfo.name);
                Intent stubIntent = new Intent();
                String[] names = new String[]{request.info.packageName,
                        request.info.name,
                        stubComponent.getPackageName(),
                        stubComponent.getShortClassName()};
                Log.i(TAG, "Activity Replace %s/%s by %s/%s", names);
                stubIntent.setComponent(stubComponent);
                // 把该Intent保存到 com.selredex.double_another.OldIntent里
                stubIntent.putExtra("com.selredex.double_another.OldIntent", request.intent);
                // The MIME type is set to the original intent's hash code, so Intent.filterEquals
                // sees stub intents built for different originals as different.
                stubIntent.setType(String.valueOf(request.intent.hashCode()));
                stubIntent.putExtra("target_info", request.info);
                if(request.extras != null) {
                    stubIntent.putExtra("com.selredex.msdocker.target.pkgname", request.extras.getString("com.selredex.msdocker.target.pkgname"));
                    stubIntent.putExtra("com.selredex.msdocker.target.label", request.extras.getString("com.selredex.msdocker.target.label"));
                    stubIntent.putExtra("com.selredex.msdocker.target.index", request.extras.getInt("com.selredex.msdocker.target.index", 1));
                }

                String action = request.intent.getAction();
                Set categories = request.intent.getCategories();
                // setFlags replaces all flags with NEW_TASK. The original intent's flags are not
                // carried over, except CLEAR_TOP in the case below.
                stubIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A launcher start clears the stub task. Any other start sets the target class
                // name as the action, so stub intents for different targets differ in action too.
                if("android.intent.action.MAIN".equalsIgnoreCase(action) && categories != null && categories.contains("android.intent.category.LAUNCHER")) {
                    stubIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    stubIntent.setAction(request.info.name);
                }

                // launchMode here holds the flag bits produced by ActivityStack in selectActivity,
                // so it is ORed into the flags.
                stubIntent.addFlags(stubInfo.launchMode);
                // Only for launches marked from_notification, and only for two specific target
                // package names, is CLEAR_TOP kept when the original intent had it.
                if(request.extras != null && request.extras.getBoolean("from_notification", false)) {
                    String targetPackage = request.info.packageName;
                    if(("com.tencent.mm".equals(targetPackage) || "com.tencent.mobileqq".equals(targetPackage)) && (originalIntent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                        stubIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                }
                context.startActivity(stubIntent);
            }
        } catch (Exception e) {
            // selectActivity may throw a RemoteException it does not declare
            if (!(e instanceof RemoteException)) {
                // Precise rethrow lets this compile without a throws clause, because the try block
                // declares no checked exception. Unchecked exceptions propagate, and only the
                // hidden RemoteException is swallowed.
                throw e;
            }
            e.printStackTrace();
        }

    }

    /**
     * Always returns 0. A launcher intent whose task ActivityStack can bring to the front reports
     * a warm start (false) and starts nothing. Every other intent reports a cold start (true),
     * keeps the callback for onActivityCreated and queues the launch.
     */
    @Override
    public int startActivity(Intent intent, ActivityInfo fakeInfo, IBinder binder, int requestCode, Bundle extras, IActivityCallback callback) {
        String action = intent.getAction();
        Set categories = intent.getCategories();
        // Because && short-circuits, tryMoveTaskToFront is called only for MAIN/LAUNCHER intents.
        if("android.intent.action.MAIN".equalsIgnoreCase(action) && categories != null && categories.contains("android.intent.category.LAUNCHER")
                && activityTracker.tryMoveTaskToFront(intent, fakeInfo)) {
            if(callback != null) {
                try {
                    callback.onColdLaunch(false, intent);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if(callback != null) {
                try {
                    callback.onColdLaunch(true, intent);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // Keyed by the class name of fakeInfo, which matches targetInfo.name in
                // onActivityCreated when the created activity is this target.
                this.pendingCallbacks.put(fakeInfo.name, callback.asBinder());
            }

            Message message = Message.obtain();
            message.what = 1;
            LaunchRequest request = new LaunchRequest();
            request.intent = intent;
            request.info = fakeInfo;
            request.binder = binder;
            request.callerId = requestCode;
            request.extras = extras;
            message.obj = request;
            this.handler.sendMessage(message);
        }

        return 0;
    }

    /**
     * Returns true and queues message 7 only when the packages map to at least one process record.
     */
    @Override
    public boolean killPackages(Set packages) {
        List processes = this.processRegistry.getProcessesForPackages(packages);
        if(processes.size() != 0) {
            Message message = Message.obtain();
            message.what = 7;
            message.obj = processes;
            this.handler.sendMessage(message);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 杀进程
     */
    @Override
    public int killProcesses(String packageName) {
        // A null name selects every process. Otherwise the processes come from getProcessesByName
        // with the given name.
        List processes = null;
        if(packageName == null) {
            processes = processRegistry.getAllProcesses();
        } else {
            processes = processRegistry.getProcessesByName(packageName);
        }

        int result = 0;
        // Example: records holding components [A, B] and [B, null, C] give the distinct non-null
        // set A, B, C, so 3 is returned. An empty or null list returns 0 and queues nothing.
        if(processes != null && processes.size() > 0) {
            ArrayList components = new ArrayList();
            Log.i(TAG, "compute kill process.size:" + processes.size());

            for(int i = 0; i < processes.size(); ++i) {
                List itemComponents = ((ProcessRegistry.ProcessRecord)processes.get(i)).getComponents();
                Log.i(TAG, "compute process pItem.pid:" + ((ProcessRegistry.ProcessRecord)processes.get(i)).getUid() + " pItem.pkg:" + ((ProcessRegistry.ProcessRecord)processes.get(i)).processName);

                for(int j = 0; j < itemComponents.size(); ++j) {
                    String component = (String)itemComponents.get(j);
                    if(component != null && !components.contains(component)) {
                        components.add(component);
                    }
                }
            }

            result = components.size();
            Message message = Message.obtain();
            message.what = 7;
            message.obj = processes;
            this.handler.sendMessage(message);
        }

        return result;
    }

    /**
     * The kill work runs on a new KillProcessThread, so it does not block the handler's message
     * loop.
     */
    private void handleKillProcesses(Message msg) {
        List processes = (List)msg.obj;
        KillProcessThread thread = new KillProcessThread(this, processes);
        thread.start();
    }

    /**
     * Returns -1 for an unknown pid, or else the pid stored in the record.
     */
    @Override
    public int getProcessPid(int pid) {
        ProcessRegistry.ProcessRecord record = this.processRegistry.getRecordByPid(pid);
        return record == null ? -1: record.getPid();
    }

    @Override
    public boolean checkAllowed(int i, boolean checked) {
        return true;
    }

    /**
     * Asks each record in turn and returns the first non-null package name. It returns null if no
     * record knows the token.
     */
    @Override
    public String getPackageNameForToken(IBinder token) {
        Iterator iterator = this.processRegistry.getAllProcesses().iterator();

        while(iterator.hasNext()) {
            ProcessRegistry.ProcessRecord item = (ProcessRegistry.ProcessRecord)iterator.next();
            String pkgName = item.getPackageNameForToken(token);
            if(pkgName != null) {
                return pkgName;
            }
        }

        return null;
    }

    @Override
    public void registerIntentSender(IBinder key, Intent[] intents, String resolvedType) {
        Log.i(TAG,"registerIntentSender binder:" +  key.toString() + " pkg:" + resolvedType);
        // The sender is stored on the calling process's record, looked up by the binder calling
        // pid, not by any argument, with the caller's virtual uid.
        ProcessRegistry.ProcessRecord processItem = this.processRegistry.getRecordByPid(Binder.getCallingPid());
        if(processItem != null) {
            processItem.registerIntentSender(key, intents, resolvedType, Binder.getCallingUid());
        } else {
            Log.e(TAG,"processItem is NULL, pid = " + Binder.getCallingPid());
        }

    }

    /**
     * Returns the first virtual uid other than -1 that any record reports for this sender. The
     * matching record is queried a second time for the returned value. A null target, or no match,
     * gives -1.
     */
    @Override
    public int getVUidForIntentSender(IBinder target) {
        Log.i(TAG,"getVUidForIntentSender binder:" + ((target != null)?target.toString():"null"));
        if(target != null) {
            Iterator iterator = this.processRegistry.getAllProcesses().iterator();

            while(true) {
                ProcessRegistry.ProcessRecord item;
                do {
                    if(!iterator.hasNext()) {
                        return -1;
                    }

                    item = (ProcessRegistry.ProcessRecord)iterator.next();
                } while(item.getVUidForIntentSender(target) == -1);

                return item.getVUidForIntentSender(target);
            }
        } else {
            return -1;
        }
    }

    /**
     * The process with this pid whose client attached, or null; for the plugin manager.
     */
    public ProcessRegistry.ProcessRecord getProcessRecord(int pid) {
        return this.processRegistry.getRecordByPid(pid);
    }

    /**
     * True while the client of some plugin process is attached; for the plugin manager.
     */
    public boolean hasAttachedProcess() {
        for (ProcessRegistry.ProcessRecord record : this.processRegistry.getAllProcesses()) {
            if (record.getBinder() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 when there is no registry.
     */
    @Override
    public int getProcessCount() {
        return this.processRegistry != null?this.processRegistry.getProcessCount():0;
    }

    /**
     * Only the first record whose package name matches, ignoring case, is used. The result is null
     * when no record matches or when that record has no services. Otherwise it holds one component
     * per service, in set iteration order.
     */
    @Override
    public synchronized ComponentName[] getComponentsForPackage(String packageName) {
        ComponentName names[] = null;
        for (ProcessRegistry.ProcessRecord record : processRegistry.getAllProcesses()) {
            if (packageName.equalsIgnoreCase(record.packageName)) {
                Set services = record.getServices();
                if (services == null || services.size() == 0) {
                    break;
                }

                names = new ComponentName[services.size()];
                int index = 0;
                for (ServiceInfo service : (Set<ServiceInfo>) services) {
                    names[index] = new ComponentName(service.packageName, service.name);
                    index++;
                }
                break;
            }
        }


        return names;
    }

    /**
     * The stack rewrites the task so it reflects the plugin activities instead of the stubs.
     */
    @Override
    public MyRunningTask getRunningTask(MyRunningTask task) {
        return activityTracker.rewriteRunningTasks(task);
    }

    /**
     * Returns null when the token is null or when the stack knows no calling component for it.
     */
    @Override
    public String getCallingPackage(IBinder token) {
        if(token == null) {
            Log.w(TAG, "getCallingPackage token=null");
            return null;
        } else {
            ComponentName c = this.activityTracker.getCallingComponent(token);
            if(c == null) {
                Log.w(TAG, "getCallingPackage componentName=null");
                return null;
            } else {
                return c.getPackageName();
            }
        }
    }

    /**
     * Same lookup as getCallingPackage, but returns the whole component.
     */
    @Override
    public ComponentName getCallingActivity(IBinder token) {
        if(token == null) {
            Log.w(TAG, "getCallingActivity token=null");
            return null;
        }
        return this.activityTracker.getCallingComponent(token);
    }

    /**
     * Returns the record for this pid, package, id and tag, creating one if the notification
     * manager has none.
     */
    @Override
    public DroidNotificationRecord getNotificationRecord(int callingPid, String callingPkg, int id, String tag) {
        return this.notificationRouter.getOrCreateRecord(callingPid, callingPkg, id, tag);
    }

    @Override
    public void cancelNotification(int pid, String pkg) {
        this.notificationRouter.cancelNotification(pid, pkg);
    }

    /**
     * Removes the record keyed by pid, package, id and tag.
     */
    @Override
    public void updateNotification(int pid, String pkg, int id, String tag) {
        this.notificationRouter.removeNotificationRecord(pid, pkg, id, tag);
    }

    /**
     * Forwards the request to the client of the process with this pid through startPlugin. It
     * returns 0 on success and -1 for an unknown pid, a process with no binder, or a failed remote
     * call.
     */
    @Override
    public int dealPendingIntent(int type, int pid, IBinder token, Bundle data) {
        Log.i(TAG,"dealPendingIntent type:" + type + "  pid:" + pid + " token:" + ((token != null)?token.toString():"null")
                + " info:" + ((data != null)?data.toString():"null"));
        ProcessRegistry.ProcessRecord processItem = this.processRegistry.getRecordByPid(pid);
        if(processItem == null) {
            Log.w(TAG,"dealPendingIntent not found target process");
            return -1;
        } else {
            IBinder binder = processItem.getBinder();
            if(binder != null) {
                IDockerClient client = IDockerClient.Stub.asInterface(binder);

                try {
                    client.startPlugin(type,token,data);
                    return 0;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            return -1;
        }
    }

    /**
     * Marks the token in the activity stack through setPreventForward.
     */
    @Override
    public void unregisterBinder(IBinder token) {
        this.activityTracker.setPreventForward(token);
    }

    private void checkLifecycle() {
    }

    /**
     * Always returns true at once. The result is delivered later through message 8.
     */
    @Override
    public boolean queueForResult(IBinder token, int resultCode, Intent intent) {
        PendingResult pr = new PendingResult(resultCode, intent, token);
        Message message = Message.obtain();
        message.what = 8;
        message.obj = pr;
        this.handler.sendMessage(message);
        return true;
    }

    /**
     * Runs on the handler thread for message 8. When there is no caller info, or the caller's
     * process has no binder, the result is dropped after a log line.
     */
    private void handleForResult(Message msg) {
        PendingResult pr = (PendingResult)msg.obj;
        ActivityStack.ClientRecord clientRecord = this.activityTracker.getClientRecord(pr.token);
        ActivityInfo info = this.activityTracker.getCallingActivityInfo(pr.token);
        // The caller info gives the process that receives the result, and the client record gives
        // the token and request code it is dispatched with.
        if(info == null) {
            Log.w(TAG, "doForResult getCallingActivityInfo is null");
        } else {
            IBinder binder = this.processRegistry.getClientBinder(info);
            if(binder == null) {
                Log.w(TAG, "doForResult client is null");
            }

            IDockerClient client = IDockerClient.Stub.asInterface(binder);
            if(client == null) {
                return;
            }

            try {
                client.dispatchIntent(clientRecord.token, clientRecord.requestCode, pr.resultCode, pr.intent);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
    }

    // prepare, findActivity and getPidByToken run in a client process, on that process's activities.
    private static Object sActivityThread;

    /**
     * Caches this process's ActivityThread for findActivity.
     */
    public static void prepare() {
        sActivityThread = ActivityThreadCompat.currentActivityThread();
    }

    /**
     * The thread object is fetched on first use when prepare was never called. A null token gives
     * null without a reflective lookup.
     */
    public static android.app.Activity findActivity(IBinder token) {
        if (sActivityThread == null) prepare();
        return token == null ? null : ref.android.app.ActivityThreadRef.getActivity.invoke(sActivityThread, token);
    }

    // CLEAR_TOP (ActivityStack.clearActivity): finishes the token's activity; this pid, or -1 if none.
    public static int getPidByToken(IBinder token) {
        // Only an activity found in this process is finished. Otherwise nothing happens and -1 is
        // returned.
        android.app.Activity activity = findActivity(token);
        if (activity != null) activity.finish();
        return activity != null ? android.os.Process.myPid() : -1;
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At call sites T is inferred as an unchecked type, so the cast is unchecked and the
        // original exception is thrown unchanged.
        throw (T) thrown;
    }

    /**
     * Carries the arguments of startActivity across the handler. callerId holds the request code.
     */
    private static class LaunchRequest {
        public Intent intent;
        public ActivityInfo info;
        public IBinder binder;
        public int callerId;
        public Bundle extras;
    }

    /**
     * Carries the arguments of queueForResult to handleForResult. The token is used to find both
     * the caller and its client record.
     */
    private static class PendingResult {
        int resultCode;
        Intent intent;
        IBinder token;

        public PendingResult(int resultCode, Intent intent, IBinder token) {
            this.resultCode = resultCode;
            this.intent = intent;
            this.token = token;
        }
    }
}
