/*
 * Holds the bookkeeping every router shares: the context given at construction, the PackageSetting
 * set by attach, and a map from client pid to a ProcessCallback that is linked to that client's
 * binder death. registerCallback links the record before storing it, binderDied sends the death
 * through onPidDied, which removes and unlinks the record, and stop unlinks and drops all records.
 * The map is touched only inside synchronized (callbacks), because registrations, deaths and stop
 * can arrive on different binder threads. Every other operation is abstract and left to
 * subclasses.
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
import android.os.IBinder;
import android.os.RemoteException;

import com.selredex.double_another.client.IActivityCallback;
import com.selredex.double_another.client.IDockerClient;
import com.selredex.double_another.plugin.IApplicationCallback;
import com.selredex.double_another.plugin.PackageSetting;
import com.selredex.double_another.service.DroidNotificationRecord;
import com.selredex.helper.Log;
import com.selredex.helper.compat.MyRunningTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The router as the plugin manager (PackageSetting) sees it: holds the context and the attached
 * PackageSetting, watches each registered client process for death and declares the calls that
 * the manager hands on from the plugin processes.
 */
public abstract class BaseRouter {
    private static final String TAG = BaseRouter.class.getSimpleName();

    /**
     * Set once by the constructor; subclasses read it directly.
     */
    protected Context context;
    /**
     * Null until attach is called.
     */
    protected PackageSetting packageSetting;
    /**
     * One entry per registered client pid. Guarded by synchronizing on itself.
     */
    private final Map callbacks = new HashMap();

    /**
     * A registered client process: its callback and the binder whose death means the process died.
     */
    private class ProcessCallback implements IBinder.DeathRecipient {
        final int pid;
        final int uid;
        final IApplicationCallback callback;
        /**
         * The binder linked for death; unlinkToDeath must be called with this same binder and
         * record.
         */
        final IBinder binder;

        ProcessCallback(int pid, int uid, IApplicationCallback callback, IBinder binder) {
            this.pid = pid;
            this.uid = uid;
            this.callback = callback;
            this.binder = binder;
        }

        @Override
        public void binderDied() {
            Log.i(TAG, "binderDied pid=%d uid=%d", pid, uid);
            // Routes through the overridable onPidDied, so a subclass that overrides it sees
            // deaths reported by the binder.
            onPidDied(pid, uid);
        }
    }

    public BaseRouter(Context context) {
        this.context = context;
    }

    /**
     * Only stores the setting; the declared exception is left for subclass overrides.
     */
    public void attach(PackageSetting setting) throws PackageManager.NameNotFoundException {
        this.packageSetting = setting;
    }

    /**
     * Stops watching every registered process.
     */
    public void stop() {
        synchronized (callbacks) {
            for (Object value : callbacks.values()) {
                ProcessCallback record = (ProcessCallback) value;
                // Unlinking each record stops death notices for processes that this router no
                // longer tracks.
                record.binder.unlinkToDeath(record, 0);
            }
            callbacks.clear();
        }
    }

    /**
     * Called when a registered process died; forgets its callback.
     */
    protected void onPidDied(int pid, int uid) {
        synchronized (callbacks) {
            // The int pid is autoboxed to an Integer, the same key type put stores at
            // registration. An unknown pid, for example a second report of the same death or one
            // from KillProcessThread, removes nothing.
            ProcessCallback record = (ProcessCallback) callbacks.remove(pid);
            if (record != null) {
                // Unlinking a binder that has already died just returns false; the record is
                // dropped either way.
                record.binder.unlinkToDeath(record, 0);
            }
        }
    }

    /**
     * Keeps the callback of a client process and links to the binder's death, which then calls
     * onPidDied(pid, uid). Returns false when the binder is already dead. A later registration of
     * the same pid replaces the earlier one.
     */
    public boolean registerCallback(int callingPid, int callingUid, IApplicationCallback callback, IBinder binder) {
        ProcessCallback record = new ProcessCallback(callingPid, callingUid, callback, binder);
        try {
            // Linking before storing means a binder that is already dead never enters the map.
            binder.linkToDeath(record, 0);
        } catch (RemoteException e) {
            Log.w(TAG, "registerCallback: binder of pid " + callingPid + " is already dead");
            return false;
        }
        synchronized (callbacks) {
            // Example: pid 1234 registers twice; put returns the first record, which is unlinked
            // so only the second record's death calls onPidDied(1234, uid).
            ProcessCallback old = (ProcessCallback) callbacks.put(callingPid, record);
            if (old != null) {
                old.binder.unlinkToDeath(old, 0);
            }
        }
        return true;
    }

    /**
     * The stub receiver that delivers a static broadcast to the receiver's target process
     * (packageName and processName of the given info).
     */
    public abstract ActivityInfo getStubReceiver(ActivityInfo targetInfo) throws RemoteException;

    /**
     * The abstract methods from here on carry no shared behaviour; each subclass decides how the
     * calls handed on by the manager are answered.
     */
    public abstract ProviderInfo acquireProvider(int pid, int uid, ProviderInfo targetInfo);

    public abstract ServiceInfo resolveService(int pid, int uid, ServiceInfo info);

    public abstract String getProcessNameForPid(int pid);

    public abstract ServiceInfo acquireService(int pid, int uid, ServiceInfo targetInfo);

    public abstract void onActivityCreated(int pid, int uid, ActivityInfo fakeInfo, ActivityInfo targetInfo, IBinder client);

    public abstract void onActivityDestroyed(int pid, int uid, ActivityInfo fakeInfo, ActivityInfo targetInfo, IBinder client);

    public abstract void onNewIntent(int pid, int uid, ActivityInfo fakeInfo, ActivityInfo targetInfo, Intent intent);

    public abstract void onServiceCreated(int pid, int uid, ServiceInfo fakeInfo, ServiceInfo targetInfo);

    public abstract void onServiceDestroyed(int pid, int uid, ServiceInfo fakeInfo, ServiceInfo targetInfo);

    public abstract void onProviderCreated(int pid, int uid, ProviderInfo fakeInfo, ProviderInfo targetInfo);

    public abstract void onClientAttached(int cpid, int cuid, String stubProc, String targProc, String targPack, IBinder client, int pending);

    public abstract List getProcessItems(int uid);

    public abstract ActivityInfo selectActivity(int pid, int uid, ActivityInfo targetInfo, Intent intent, IBinder token, int callerId);

    public abstract ActivityInfo resolveActivity(ActivityInfo targetInfo) throws RemoteException;

    public abstract int getServiceMimeType(IDockerClient client, ServiceInfo service, String pkgname);

    public abstract void bindService(IDockerClient client, ServiceInfo service, IBinder token, ComponentName name);

    public abstract void unbindService(IDockerClient client, ServiceInfo service, IBinder connection);

    public abstract boolean stopService(Intent intent, ServiceInfo service, int pid);

    public abstract void registerReceiver(int pid, String packageName, IntentFilter filter, IBinder receiver, String userId, String kernelId);

    public abstract void handleResult(String packageName, String action, IBinder receiver);

    public abstract int enqueueBroadcast(int pid, Intent intent, String resolvedType, List receivers, Bundle extras, String[] permissions);

    public abstract void requestKillProcess(int pid);

    public abstract void onBinderStateChanged(IBinder binder, boolean alive);

    public abstract int startActivity(Intent intent, ActivityInfo fakeInfo, IBinder binder, int requestCode, Bundle extras, IActivityCallback callback);

    public abstract boolean killPackages(Set packages);

    public abstract int killProcesses(String packageName);

    public abstract int getProcessPid(int pid);

    public abstract boolean checkAllowed(int i, boolean checked);

    public abstract String getPackageNameForToken(IBinder token);

    public abstract void registerIntentSender(IBinder key, Intent[] intents, String resolvedType);

    public abstract int getVUidForIntentSender(IBinder target);

    public abstract int getProcessCount();

    public abstract ComponentName[] getComponentsForPackage(String packageName);

    public abstract MyRunningTask getRunningTask(MyRunningTask task);

    public abstract String getCallingPackage(IBinder token);

    public abstract ComponentName getCallingActivity(IBinder token);

    public abstract DroidNotificationRecord getNotificationRecord(int callingPid, String callingPkg, int id, String tag);

    public abstract void cancelNotification(int pid, String pkg);

    public abstract void updateNotification(int pid, String pkg, int id, String tag);

    public abstract int dealPendingIntent(int type, int pid, IBinder token, Bundle data);

    public abstract void unregisterBinder(IBinder token);

    public abstract boolean queueForResult(IBinder token, int resultCode, Intent intent);
}
