/*
 * Forwards a plugin activity launch to PluginManager as a "launch_plugin_activity" event that
 * carries the given tag and a count of 1.
 */
package com.selredex.helper;

import com.selredex.double_another.plugin.PluginManager;

/**
 * 上报插件Activity启动事件
 *
 */
public class LaunchReporter {

    public static void reportLaunch(String tag) {
        PluginManager pluginManager = PluginManager.getInstance();
        pluginManager.onReportEvent("launch_plugin_activity", tag, 1);
    }

}
