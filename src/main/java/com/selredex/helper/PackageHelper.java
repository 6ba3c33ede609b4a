package com.selredex.helper;

import android.content.Context;

/**
 * Ranks plugin packages by use: a package's priority is the number of its activity launches that
 * LaunchReporter reported with the package as tag and the plugin manager counted in AppStatistics
 * (0 when it has none).
 */
public final class PackageHelper {

    private PackageHelper() {
    }

    public static int getPriority(Context context, String packageName) {
        return AppStatistics.getCount(context, "launch_plugin_activity:" + packageName);
    }
}
