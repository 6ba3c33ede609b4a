/*
 * Gives each process one shared route to the plugin manager. getService prefers the in-process
 * PackageSetting; otherwise it reuses a live binder or binds CoreService and waits on lock, for up
 * to five seconds, until onServiceConnected supplies one. The connection callbacks, bind and
 * unbind all change service, bound and connected, and the waiting loop wakes on the callback's
 * notifyAll. Every public call goes through requireService, which turns an unreachable manager
 * into a RemoteException that each wrapper either passes on or logs and swaps for a default.
 */
package com.selredex.double_another.plugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import com.selredex.double_another.CoreService;
import com.selredex.double_another.PluginApplication;
import com.selredex.double_another.client.DockerProcess;
import com.selredex.double_another.client.IDockerClient;
import com.selredex.double_another.service.DroidNotificationRecord;
import com.selredex.helper.Log;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * The plugin manager as each process reaches it. In the CoreService's own process it calls the
 * running PackageSetting directly; elsewhere it binds CoreService with the host context and calls
 * through IPluginManager. The calls that declare RemoteException throw it when the manager cannot
 * be reached; the others log the failure and answer null, -1 or false.
 */
public class PluginManager {
    private static final String TAG = PluginManager.class.getSimpleName();

    /**
     * How long a call waits for the connection to CoreService.
     */
    private static final long CONNECT_TIMEOUT_MS = 5000;

    /**
     * Created lazily by getInstance, which synchronizes on the class so two threads cannot each
     * make one.
     */
    private static PluginManager sInstance;

    /**
     * Monitor for service, bound and connected: getService waits on it and onServiceConnected
     * notifies it, so both must use this same object.
     */
    private final Object lock = new Object();
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected. Guarded by lock.
     */
    private IPluginManager service;
    /**
     * True from bindService until the binding is given up. Guarded by lock.
     */
    private boolean bound;
    /**
     * True once onServiceConnected has been heard for the current binding. Guarded by lock.
     */
    private boolean connected;

    /**
     * The one connection object passed to both bindService and unbindService; unbinding only
     * matches a connection that was bound.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            synchronized (lock) {
                // asInterface gives the local object when the binder lives in this process, and a
                // proxy otherwise.
                service = IPluginManager.Stub.asInterface(binder);
                connected = true;
                // Wakes every caller blocked in getService's wait loop, not just one, since
                // several threads may be waiting for the same binding.
                lock.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays; the system connects again when CoreService is back.
            synchronized (lock) {
                // Only service is cleared and connected stays true, which is the state getService
                // reads as connected without a binder.
                service = null;
            }
        }
    };

    public static synchronized PluginManager getInstance() {
        if (sInstance == null) {
            sInstance = new PluginManager();
        }
        return sInstance;
    }

    private PluginManager() {
    }

    /**
     * The host app's Application, in this process.
     */
    public Context getHostContext() {
        return PluginApplication.getAppContext();
    }

    /**
     * Null when the manager cannot be reached now.
     */
    private IPluginManager getService() {
        // A non-null local setting is returned without touching lock or the binding, so the
        // CoreService process never binds to itself.
        PackageSetting local = PackageSetting.getLocalService();
        if (local != null) {
            return local;
        }
        synchronized (lock) {
            // A cached proxy is reused only while its binder is alive.
            if (service != null && service.asBinder().isBinderAlive()) {
                return service;
            }
            // Binds only when no binding exists; a binding that is still connecting is waited on
            // instead of being bound a second time.
            if (!bound) {
                bind();
            }
            // The deadline is fixed once, so wakeups do not restart the budget: a wait entered at
            // 1000 ms and woken at 3500 ms with no binder waits only the 2500 ms left before 6000.
            // uptimeMillis is unaffected by changes to the wall clock.
            long deadline = SystemClock.uptimeMillis() + CONNECT_TIMEOUT_MS;
            // Stops waiting when the bind failed, when a binder has arrived, when
            // onServiceConnected has fired, or when this thread must not block.
            while (bound && service == null && !connected && canWait()) {
                long left = deadline - SystemClock.uptimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    // wait releases lock, which lets onServiceConnected enter its synchronized
                    // block and deliver the binder.
                    lock.wait(left);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early, and whatever service holds at that point
                    // is returned.
                    break;
                }
            }
            if (connected && service == null && bound) {
                // Connected without a binder: give the binding up so that the next call binds again.
                unbind();
            }
            // Null after a timeout, a failed bind or a thread that may not wait; requireService
            // turns that null into a RemoteException.
            return service;
        }
    }

    /**
     * From API 29 the connection is delivered on the binder thread, so any thread may wait for it;
     * before that it comes on the main thread, which then must not wait. The main thread of the
     * CoreService's process never waits, since the service is created there.
     */
    private boolean canWait() {
        boolean mainThread = Looper.myLooper() == Looper.getMainLooper();
        if (!mainThread) {
            return true;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && DockerProcess.getInstance() != null && DockerProcess.isVirtualProcess();
    }

    private void bind() {
        // Without a host context nothing is bound and bound keeps its old value, so a fresh caller
        // skips the wait and gets null.
        Context host = getHostContext();
        if (host == null) {
            Log.w(TAG, "no host context to bind the plugin manager");
            return;
        }
        Intent intent = new Intent(host, CoreService.class);
        // Cleared before binding so the wait loop waits for this binding's onServiceConnected, not
        // one heard for an earlier binding.
        connected = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The inline executor runs each callback on the thread the framework hands it to,
                // not the main looper, so a main-thread waiter does not block its own delivery.
                bound = host.bindService(intent, Context.BIND_AUTO_CREATE, new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        command.run();
                    }
                }, connection);
            } else {
                // On older SDKs the callbacks come through the main looper, which is why canWait
                // refuses to block the main thread there.
                bound = host.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
            // Any exception, such as a SecurityException, counts as a failed bind, so getService
            // skips the wait.
            Log.e(TAG, "bind plugin manager failed", e);
            bound = false;
        }
    }

    private void unbind() {
        // Flags are reset before unbindService, so the next getService binds again even if the
        // unbind call fails.
        bound = false;
        connected = false;
        try {
            // An unregistered connection or a null host context throws here and ends in the catch
            // below.
            getHostContext().unbindService(connection);
        } catch (Exception e) {
            Log.w(TAG, "unbind plugin manager: " + e);
        }
    }

    /**
     * Gives every wrapper a single failure path: unreachable and remote failure both arrive as
     * RemoteException.
     */
    private IPluginManager requireService() throws RemoteException {
        IPluginManager manager = getService();
        if (manager == null) {
            throw new RemoteException("plugin manager not connected");
        }
        return manager;
    }

    /**
     * The resolve and query calls pass RemoteException to the caller rather than answering null.
     */
    public ActivityInfo resolveActivityInfo(int vuid, Intent intent, int flags) throws RemoteException {
        return requireService().resolveActivityInfo(vuid, intent, flags);
    }

    public ServiceInfo resolveServiceInfo(int vuid, Intent intent, int flags) throws RemoteException {
        return requireService().resolveServiceInfo(vuid, intent, flags);
    }

    public List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags) throws RemoteException {
        return requireService().queryIntentActivities(intent, resolvedType, flags);
    }

    /**
     * The void wrappers only log a failure, so the caller cannot tell whether the report reached
     * the manager.
     */
    public void reportMyProcessName(String stubProcessName, String packageName, String processName, IDockerClient client) {
        try {
            requireService().reportMyProcessName(stubProcessName, packageName, processName, client);
        } catch (RemoteException e) {
            Log.e(TAG, "reportMyProcessName: " + e.getMessage());
        }
    }

    /**
     * The plugin processes of the uid (RunningAppProcessInfo); null when the manager cannot be
     * reached.
     */
    public List getProcessItems(int uid) {
        try {
            return requireService().getProcessItems(uid);
        } catch (RemoteException e) {
            Log.e(TAG, "getProcessItems: " + e.getMessage());
            return null;
        }
    }

    public void startServiceByService(Intent service) {
        try {
            requireService().startServiceByService(service);
        } catch (RemoteException e) {
            Log.e(TAG, "startServiceByService: " + e.getMessage());
        }
    }

    public void onServiceCreated(ServiceInfo fakeInfo, ServiceInfo targetInfo) {
        try {
            requireService().onServiceCreated(fakeInfo, targetInfo);
        } catch (RemoteException e) {
            Log.e(TAG, "onServiceCreated: " + e.getMessage());
        }
    }

    public void onServiceDestroyed(ServiceInfo fakeInfo, ServiceInfo targetInfo) {
        try {
            requireService().onServiceDestroyed(fakeInfo, targetInfo);
        } catch (RemoteException e) {
            Log.e(TAG, "onServiceDestroyed: " + e.getMessage());
        }
    }

    public void onProviderCreated(ProviderInfo fakeInfo, ProviderInfo targetInfo) {
        try {
            requireService().onProviderCreated(fakeInfo, targetInfo);
        } catch (RemoteException e) {
            Log.e(TAG, "onProviderCreated: " + e.getMessage());
        }
    }

    public DroidNotificationRecord insertNotification(int pid, String tag, int id, String packageName) {
        try {
            return requireService().insertNotification(pid, tag, id, packageName);
        } catch (RemoteException e) {
            Log.e(TAG, "insertNotification: " + e.getMessage());
            return null;
        }
    }

    public DroidNotificationRecord queryNotification(int pid, String tag, int id, String packageName) {
        try {
            return requireService().queryNotification(pid, tag, id, packageName);
        } catch (RemoteException e) {
            Log.e(TAG, "queryNotification: " + e.getMessage());
            return null;
        }
    }

    public void cancelNotificatoin(int pid, String packageName) {
        try {
            requireService().cancelNotificatoin(pid, packageName);
        } catch (RemoteException e) {
            Log.e(TAG, "cancelNotification: " + e.getMessage());
        }
    }

    public String getSystemSettingFromTable(int userId, int table, String name) {
        try {
            return requireService().getSystemSettingFromTable(userId, table, name);
        } catch (RemoteException e) {
            Log.e(TAG, "getSystemSettingFromTable: " + e.getMessage());
            return null;
        }
    }

    public void setSystemSettingToTable(int userId, int table, String name, String value) {
        try {
            requireService().setSystemSettingToTable(userId, table, name, value);
        } catch (RemoteException e) {
            Log.e(TAG, "setSystemSettingToTable: " + e.getMessage());
        }
    }

    public void onReportEvent(String event, String tag, int count) {
        try {
            requireService().onReportEvent(event, tag, count);
        } catch (RemoteException e) {
            Log.e(TAG, "onReportEvent: " + e.getMessage());
        }
    }

    public IBinder getUserManager() {
        try {
            return requireService().getUserManager();
        } catch (RemoteException e) {
            Log.e(TAG, "getUserManager: " + e.getMessage());
            return null;
        }
    }

    public boolean isUserRunning(int userId, boolean orStopping) {
        try {
            return requireService().isUserRunning(userId, orStopping);
        } catch (RemoteException e) {
            Log.e(TAG, "isUserRunning: " + e.getMessage());
            // False also means the manager was unreachable, which callers cannot tell apart from a
            // user that is not running.
            return false;
        }
    }

    public int getVirtualUid(String packageName, int pid) {
        try {
            return requireService().getVirtualUid(packageName, pid);
        } catch (RemoteException e) {
            Log.e(TAG, "getVirtualUid: " + e.getMessage());
            // -1 marks an unreachable manager.
            return -1;
        }
    }
}
