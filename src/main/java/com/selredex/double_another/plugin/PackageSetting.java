package com.selredex.double_another.plugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.special.UserHandle;
import android.os.special.UserManagerService;

import com.selredex.double_another.client.IActivityCallback;
import com.selredex.double_another.client.IDockerClient;
import com.selredex.double_another.router.ActivityRouter;
import com.selredex.double_another.router.ProcessRegistry;
import com.selredex.double_another.service.DroidNotificationRecord;
import com.selredex.helper.AppStatistics;
import com.selredex.helper.Log;
import com.selredex.helper.compat.MyRunningTask;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The plugin manager service: the binder that CoreService hands out. Plugins are apps installed on
 * the device whose second copy runs in a stub process, so package queries are answered by the
 * device's package manager. Kept here: the plugin processes that reported themselves, the virtual
 * users' settings tables and the report events. The router calls of the plugin processes go to
 * the ActivityRouter created in onCreate, with the pid and uid of the binder call.
 */
public class PackageSetting extends IPluginManager.Stub {
    private static final String TAG = PackageSetting.class.getSimpleName();

    /**
     * Every plugin process runs as the owner of the virtual space (MiniUserManager allows one
     * user).
     */
    private static final int PLUGIN_USER_ID = 0;

    /**
     * Settings table names by the index the settings hook uses (0 system, 1 secure, 2 global).
     */
    private static final String[] SETTINGS_TABLES = {"system", "secure", "global"};

    /**
     * The instance that the CoreService of this process runs, from onCreate to onDestroy.
     */
    private static volatile PackageSetting sLocal;

    private final Context context;
    private ActivityRouter router;
    private IBinder userManager;

    public PackageSetting(Context context) {
        this.context = context;
    }

    /**
     * The running plugin manager of this process, or null outside the CoreService's process or
     * before its onCreate.
     */
    static PackageSetting getLocalService() {
        return sLocal;
    }

    /**
     * Must run on a thread with a Looper (the router posts to it). A router that cannot attach is
     * only logged.
     */
    public void onCreate() {
        router = new ActivityRouter(context);
        try {
            router.attach(this);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "router attach failed: " + e.getMessage());
        }
        userManager = new UserManagerService(context);
        sLocal = this;
    }

    public void onDestroy() {
        if (sLocal == this) {
            sLocal = null;
        }
        router.stop();
    }

    /**
     * A pid of -1 stands for the process making the binder call.
     */
    private static int callerPid(int pid) {
        return pid == -1 ? getCallingPid() : pid;
    }

    // ---- package queries ----

    /**
     * The device holds one copy of each package, so the virtual uid does not change the answer.
     */
    @Override
    public ActivityInfo resolveActivityInfo(int vuid, Intent intent, int flags) {
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, flags);
        return info != null ? info.activityInfo : null;
    }

    @Override
    public ServiceInfo resolveServiceInfo(int vuid, Intent intent, int flags) {
        ResolveInfo info = context.getPackageManager().resolveService(intent, flags);
        return info != null ? info.serviceInfo : null;
    }

    /**
     * The package manager takes the type from the intent itself; resolvedType is not used. The
     * host's own activities are left out, as they are no plugin's.
     */
    @Override
    public List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags) {
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, flags);
        for (Iterator<ResolveInfo> it = infos.iterator(); it.hasNext(); ) {
            if (context.getPackageName().equals(it.next().activityInfo.packageName)) {
                it.remove();
            }
        }
        return infos;
    }

    @Override
    public List<ResolveInfo> queryIntentReceivers(int userId, Intent intent, String resolvedType, int flags) {
        return context.getPackageManager().queryBroadcastReceivers(intent, flags);
    }

    /**
     * Null for a package that is not installed.
     */
    @Override
    public PackageInfo getPackageInfo(String packageName, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    // ---- plugin processes and users ----

    /**
     * Attaches the calling process to the router, which keeps its record, and lets the router
     * watch its client binder, whose death frees what the process held.
     */
    @Override
    public void reportMyProcessName(String stubProcessName, String packageName, String processName, IDockerClient client) {
        int pid = getCallingPid();
        int uid = getCallingUid();
        IBinder binder = client != null ? client.asBinder() : null;
        Log.i(TAG, "reportMyProcessName pid = " + pid + " stub = " + stubProcessName
                + " pkg = " + packageName + " proc = " + processName);
        router.onClientAttached(pid, uid, stubProcessName, processName, packageName, binder, 0);
        if (binder != null) {
            router.registerCallback(pid, uid, null, binder);
        }
    }

    /**
     * Starts the plugin service in a stub service that the router picks (of the process that runs
     * the plugin, else of a free one), with the original intent and the service's info, as the
     * router starts activities. A stub process that could not create the service is not sent the
     * start again.
     */
    @Override
    public void startServiceByService(Intent service) {
        try {
            ServiceInfo info = resolveServiceInfo(0, service, 0);
            ServiceInfo stub = router.acquireService(getCallingPid(), getCallingUid(), info);
            ProcessRegistry.ProcessRecord caller = router.getProcessRecord(getCallingPid());
            if (caller != null && stub.processName.equals(caller.stubProcessName)) {
                Log.w(TAG, "startServiceByService: " + info.name + " cannot be created in " + stub.processName);
                return;
            }
            context.startService(new Intent().setClassName(stub.packageName, stub.name)
                    .putExtra("com.selredex.double_another.OldIntent", service).putExtra("target_info", info));
        } catch (Exception e) {
            Log.e(TAG, "startServiceByService failed: " + service, e);
        }
    }

    /**
     * A virtual uid is userId * PER_USER_RANGE + the package's app id. The package is the given
     * one, else the one the router knows for the process (reported or attached); without a package
     * the process's own app id is used. -1 for a pid that is not a plugin process.
     */
    @Override
    public int getVirtualUid(String packageName, int pid) {
        ProcessRegistry.ProcessRecord record = router.getProcessRecord(pid);
        if (record == null) {
            return -1;
        }
        String pkg = packageName != null ? packageName : record.packageName;
        int appId = record.getUid() % UserHandle.PER_USER_RANGE;
        if (pkg != null) {
            try {
                appId = context.getPackageManager().getApplicationInfo(pkg, 0).uid % UserHandle.PER_USER_RANGE;
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "getVirtualUid: " + pkg + " is not installed");
            }
        }
        return PLUGIN_USER_ID * UserHandle.PER_USER_RANGE + appId;
    }

    /**
     * A user runs while one of its plugin processes lives (every plugin process runs as
     * PLUGIN_USER_ID). Processes are dropped as soon as they die, so there is no stopping phase and
     * orStopping gives the same answer.
     */
    @Override
    public boolean isUserRunning(int userId, boolean orStopping) {
        return userId == PLUGIN_USER_ID && router.hasAttachedProcess();
    }

    @Override
    public IBinder getUserManager() {
        return userManager;
    }

    // ---- settings tables and report events ----

    /**
     * Each virtual user has its own system, secure and global table; null for another index.
     */
    private SharedPreferences getSettingsTable(int userId, int table) {
        if (table < 0 || table >= SETTINGS_TABLES.length) {
            Log.w(TAG, "no settings table " + table);
            return null;
        }
        return context.getSharedPreferences("settings_" + SETTINGS_TABLES[table] + "_" + userId, Context.MODE_PRIVATE);
    }

    /**
     * Null when the key was never set.
     */
    @Override
    public String getSystemSettingFromTable(int userId, int table, String name) {
        SharedPreferences settings = getSettingsTable(userId, table);
        return settings != null ? settings.getString(name, null) : null;
    }

    /**
     * A null value removes the key.
     */
    @Override
    public void setSystemSettingToTable(int userId, int table, String name, String value) {
        SharedPreferences settings = getSettingsTable(userId, table);
        if (settings == null) {
            return;
        }
        if (value == null) {
            settings.edit().remove(name).apply();
        } else {
            settings.edit().putString(name, value).apply();
        }
    }

    /**
     * Counts the event in AppStatistics under "event:tag" (or "event" without a tag), count times.
     */
    @Override
    public void onReportEvent(String event, String tag, int count) {
        String key = tag != null ? event + ":" + tag : event;
        for (int i = 0; i < count; i++) {
            AppStatistics.increment(context, key);
        }
    }

    // ---- notification records ----

    @Override
    public DroidNotificationRecord insertNotification(int pid, String tag, int id, String packageName) {
        return router.getNotificationRecord(callerPid(pid), packageName, id, tag);
    }

    /**
     * The router keeps one record per key, so this finds the record insertNotification made.
     */
    @Override
    public DroidNotificationRecord queryNotification(int pid, String tag, int id, String packageName) {
        return router.getNotificationRecord(callerPid(pid), packageName, id, tag);
    }

    @Override
    public void cancelNotificatoin(int pid, String packageName) {
        router.cancelNotification(callerPid(pid), packageName);
    }

    @Override
    public void updateNotification(int pid, String packageName, int id, String tag) {
        router.updateNotification(callerPid(pid), packageName, id, tag);
    }

    // ---- router calls ----

    @Override
    public boolean registerCallback(IApplicationCallback callback, IBinder binder) {
        return router.registerCallback(getCallingPid(), getCallingUid(), callback, binder);
    }

    @Override
    public ProviderInfo acquireProvider(ProviderInfo targetInfo) {
        return router.acquireProvider(getCallingPid(), getCallingUid(), targetInfo);
    }

    @Override
    public ServiceInfo resolveService(ServiceInfo info) {
        return router.resolveService(getCallingPid(), getCallingUid(), info);
    }

    @Override
    public String getProcessNameForPid(int pid) {
        return router.getProcessNameForPid(pid);
    }

    @Override
    public ServiceInfo acquireService(ServiceInfo targetInfo) {
        return router.acquireService(getCallingPid(), getCallingUid(), targetInfo);
    }

    @Override
    public void onActivityCreated(ActivityInfo fakeInfo, ActivityInfo targetInfo, IBinder client) {
        router.onActivityCreated(getCallingPid(), getCallingUid(), fakeInfo, targetInfo, client);
    }

    @Override
    public void onActivityDestroyed(ActivityInfo fakeInfo, ActivityInfo targetInfo, IBinder client) {
        router.onActivityDestroyed(getCallingPid(), getCallingUid(), fakeInfo, targetInfo, client);
    }

    @Override
    public void onNewIntent(ActivityInfo fakeInfo, ActivityInfo targetInfo, Intent intent) {
        router.onNewIntent(getCallingPid(), getCallingUid(), fakeInfo, targetInfo, intent);
    }

    @Override
    public void onServiceCreated(ServiceInfo fakeInfo, ServiceInfo targetInfo) {
        router.onServiceCreated(getCallingPid(), getCallingUid(), fakeInfo, targetInfo);
    }

    @Override
    public void onServiceDestroyed(ServiceInfo fakeInfo, ServiceInfo targetInfo) {
        router.onServiceDestroyed(getCallingPid(), getCallingUid(), fakeInfo, targetInfo);
    }

    @Override
    public void onProviderCreated(ProviderInfo fakeInfo, ProviderInfo targetInfo) {
        router.onProviderCreated(getCallingPid(), getCallingUid(), fakeInfo, targetInfo);
    }

    @Override
    public List getProcessItems(int uid) {
        return router.getProcessItems(uid);
    }

    @Override
    public ActivityInfo selectActivity(ActivityInfo targetInfo, Intent intent, IBinder token, int callerId) {
        return router.selectActivity(getCallingPid(), getCallingUid(), targetInfo, intent, token, callerId);
    }

    @Override
    public ActivityInfo resolveActivity(ActivityInfo targetInfo) throws RemoteException {
        return router.resolveActivity(targetInfo);
    }

    @Override
    public int getServiceMimeType(IDockerClient client, ServiceInfo service, String packageName) {
        return router.getServiceMimeType(client, service, packageName);
    }

    @Override
    public void bindService(IDockerClient client, ServiceInfo service, IBinder token, ComponentName name) {
        router.bindService(client, service, token, name);
    }

    @Override
    public void unbindService(IDockerClient client, ServiceInfo service, IBinder connection) {
        router.unbindService(client, service, connection);
    }

    @Override
    public boolean stopService(Intent intent, ServiceInfo service, int pid) {
        return router.stopService(intent, service, pid);
    }

    @Override
    public void registerReceiver(int pid, String packageName, IntentFilter filter, IBinder receiver, String userId, String kernelId) {
        router.registerReceiver(pid, packageName, filter, receiver, userId, kernelId);
    }

    @Override
    public void handleResult(String packageName, String action, IBinder receiver) {
        router.handleResult(packageName, action, receiver);
    }

    @Override
    public int enqueueBroadcast(int pid, Intent intent, String resolvedType, List receivers, Bundle extras, String[] permissions) {
        return router.enqueueBroadcast(pid, intent, resolvedType, receivers, extras, permissions);
    }

    @Override
    public void requestKillProcess(int pid) {
        router.requestKillProcess(pid);
    }

    @Override
    public void onBinderStateChanged(IBinder binder, boolean alive) {
        router.onBinderStateChanged(binder, alive);
    }

    @Override
    public int startActivity(Intent intent, ActivityInfo targetInfo, IBinder binder, int requestCode, Bundle extras, IActivityCallback callback) {
        return router.startActivity(intent, targetInfo, binder, requestCode, extras, callback);
    }

    @Override
    public boolean killPackages(Set packages) {
        return router.killPackages(packages);
    }

    @Override
    public int killProcesses(String packageName) {
        return router.killProcesses(packageName);
    }

    @Override
    public int getProcessPid(int pid) {
        return router.getProcessPid(pid);
    }

    @Override
    public boolean checkAllowed(int i, boolean checked) {
        return router.checkAllowed(i, checked);
    }

    @Override
    public String getPackageNameForToken(IBinder token) {
        return router.getPackageNameForToken(token);
    }

    @Override
    public void registerIntentSender(IBinder key, Intent[] intents, String resolvedType) {
        router.registerIntentSender(key, intents, resolvedType);
    }

    @Override
    public int getVUidForIntentSender(IBinder target) {
        return router.getVUidForIntentSender(target);
    }

    @Override
    public int getProcessCount() {
        return router.getProcessCount();
    }

    @Override
    public ComponentName[] getComponentsForPackage(String packageName) {
        return router.getComponentsForPackage(packageName);
    }

    @Override
    public MyRunningTask getRunningTask(MyRunningTask task) {
        return router.getRunningTask(task);
    }

    @Override
    public String getCallingPackage(IBinder token) {
        return router.getCallingPackage(token);
    }

    @Override
    public ComponentName getCallingActivity(IBinder token) {
        return router.getCallingActivity(token);
    }

    @Override
    public int dealPendingIntent(int type, int pid, IBinder token, Bundle data) {
        return router.dealPendingIntent(type, pid, token, data);
    }

    @Override
    public void unregisterBinder(IBinder token) {
        router.unregisterBinder(token);
    }

    @Override
    public boolean queueForResult(IBinder token, int resultCode, Intent intent) {
        return router.queueForResult(token, resultCode, intent);
    }
}
