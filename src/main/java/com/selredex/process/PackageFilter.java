/*
 * Decides whether the current process's default package is allowed by checking it against the
 * known Google and store package names.
 */
package com.selredex.process;

import com.selredex.double_another.core.PluginProcessManager;
import com.selredex.helper.Log;

import java.util.Set;

public final class PackageFilter {





    private static final String TAG = PackageFilter.class.getSimpleName();
    private static final Set whitelist = new KnownPackageSet();

    /**
     * Returns false when the plugin is ready and the action equals a Settings.System key, or when
     * there is no default package name; otherwise whitelist membership decides.
     */
    public static boolean isPackageAllowed(boolean pluginReady, String intentAction) {

        if (pluginReady && SettingKeys.isSystemSettingKey(intentAction)) {
            return false;
        }
        String pn = PluginProcessManager.getDefaultPackageName();
        Log.i(TAG, "pn = " + pn);
        if (pn == null) {
            return false;
        }
        return whitelist.contains(pn);
    }

}
