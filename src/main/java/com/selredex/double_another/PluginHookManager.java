package com.selredex.double_another;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.selredex.double_another.client.DockerProcess;
import com.selredex.double_another.core.PluginProcessManager;
import com.selredex.double_another.plugin.PluginManager;
import com.selredex.helper.Log;
import com.selredex.process.PluginEnvironment;

import java.util.List;

/**
 * Runs in every process of the app, as PluginApplication calls it: it starts the client of a
 * plugin process (":PluginN"). The host process's client is started by
 * PluginEnvironment.notifyPluginReady.
 */
public final class PluginHookManager {
    private static final String TAG = PluginHookManager.class.getSimpleName();

    /**
     * The virtual user that plugin processes run as (the owner; MiniUserManager allows one user).
     */
    private static final int PLUGIN_USER_ID = 0;

    private static PluginHookManager sInstance;

    private Context baseContext;

    public static synchronized PluginHookManager getInstance() {
        if (sInstance == null) {
            sInstance = new PluginHookManager();
        }
        return sInstance;
    }

    private PluginHookManager() {
    }

    /**
     * Called before the Application attaches its base context, so before PluginEnvironment has
     * created this process's client. Only keeps the context for onCreate.
     */
    public void attachBaseContext(Context base) {
        this.baseContext = base;
    }

    /**
     * Hands this process's client to PluginProcessManager and, in a plugin process, initialises
     * it for its plugin index as the virtual owner. A plugin process first reports only its stub
     * process name; the plugin manager then lists it with the package and process that its router
     * reserved the stub process for, and the client is initialised with those (null when nothing
     * was reserved). Does nothing when no client was created (an index out of range).
     */
    public void onCreate(Context context) {
        DockerProcess client = DockerProcess.getInstance();
        if (client == null) {
            return;
        }
        PluginProcessManager.sClient = client;
        if (DockerProcess.isVirtualProcess()) {
            Log.i(TAG, "starting plugin process client");
            PluginManager manager = PluginManager.getInstance();
            manager.reportMyProcessName(PluginEnvironment.getProcessName(), null, null, client);
            String processName = null;
            String packageName = null;
            List items = manager.getProcessItems(Process.myUid());
            if (items != null) {
                for (Object item : items) {
                    ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) item;
                    if (info.pid == Process.myPid()) {
                        processName = info.processName;
                        packageName = info.pkgList[0];
                    }
                }
            }
            client.init(context != null ? context : baseContext, PLUGIN_USER_ID, processName, packageName);
        }
    }
}
