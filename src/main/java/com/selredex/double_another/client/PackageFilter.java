/*
 * Singleton that answers whether a package runs as a plugin by asking PluginProcessManager;
 * createInstance must run first, or getInstance returns null.
 */
package com.selredex.double_another.client;

import com.selredex.double_another.core.PluginProcessManager;

public class PackageFilter {
    private static PackageFilter sInstance;

    public static void createInstance()
    {
        if(sInstance == null)
        {
            sInstance = new PackageFilter();
        }
    }

    public static PackageFilter getInstance()
    {
        return sInstance;
    }

    private PackageFilter()
    {

    }



    public final boolean isPluginPackage(String packageName)
    {
        return PluginProcessManager.containsPackage(packageName);
    }
}
