package com.selredex.double_another;

import android.content.Context;

import com.selredex.double_another.client.DockerProcess;
import com.selredex.double_another.core.PluginProcessManager;
import com.selredex.helper.Log;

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
     * it for its plugin index as the virtual owner. Its target package is not known yet at this
     * point, so it reports only its stub process name to the plugin manager, which attached the
     * target to that process. Does nothing when no client was created (an index out of range).
     */
    public void onCreate(Context context) {
        DockerProcess client = DockerProcess.getInstance();
        if (client == null) {
            return;
        }
        PluginProcessManager.sClient = client;
        if (DockerProcess.isVirtualProcess()) {
            Log.i(TAG, "starting plugin process client");
            client.init(context != null ? context : baseContext, PLUGIN_USER_ID, null, null);
        }
    }
}
