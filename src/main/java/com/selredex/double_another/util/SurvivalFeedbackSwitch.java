package com.selredex.double_another.util;

import com.selredex.double_another.PluginApplication;

/**
 * Whether this process sends the statistics SDK's survival (app alive) feedback. Every process
 * of the app runs PluginApplication.onCreate, so only the host's main process, whose name is
 * the package name, sends it; the ":PluginN" and other processes don't.
 */
public final class SurvivalFeedbackSwitch {

    private SurvivalFeedbackSwitch() {
    }

    public static boolean isEnabled() {
        PluginApplication app = PluginApplication.getAppContext();
        return app != null && app.getPackageName().equals(PluginApplication.getProcessName());
    }
}
