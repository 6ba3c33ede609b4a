package com.selredex.helper;

import android.content.Context;

/**
 * Ranks plugin packages by use: a package's priority is the count that AppStatistics keeps under
 * its package name (0 when it has none).
 */
public final class PackageHelper {

    private PackageHelper() {
    }

    public static int getPriority(Context context, String packageName) {
        return AppStatistics.getCount(context, packageName);
    }
}
