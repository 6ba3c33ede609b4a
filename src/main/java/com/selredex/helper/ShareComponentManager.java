/*
 * Keeps a map from each package name to the ACTION_SEND activities it offers, and turns the host's
 * share components on or off to match. Three fixed packages each have a component named
 * "magic.share_" plus the package name, and every other package shares "magic.share_remain.apps".
 * hasShareActivities fills the map from a query across all packages, and updateComponentStates
 * then sets each component's state from it. enableShare and disableShare change one package's
 * component and its map entry.
 */
package com.selredex.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.RemoteException;

import com.selredex.double_another.plugin.IPluginManager;
import com.selredex.double_another.plugin.PluginManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ShareComponentManager {

    /**
     * One resolved share activity: its package, activity name, optional target activity, label
     * resource and icon resource.
     */
    public static class ShareTargetInfo {
        public String packageName;
        public String componentName;
        public String targetActivity;
        public int labelRes;
        public int icon;

        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append("packageName = ").append(packageName);
            buffer.append("   componentName = ").append(componentName);
            buffer.append("   targetActivity = ").append(targetActivity);
            buffer.append("   labRes = ").append(labelRes);
            buffer.append("   labIcon = ").append(icon);
            return buffer.toString();
        }
    }

    /**
     * Packages that each have their own share component, filled once in the static block.
     */
    public static HashSet sharePackages = new HashSet();
    public static HashSet shareMimeTypes = new HashSet();
    /**
     * Package name to a HashSet of ShareTargetInfo; a package absent from every query result has
     * no key.
     */
    public static ConcurrentHashMap shareTargets = new ConcurrentHashMap();
    private static Object lock = new Object();

    static {
        // 拥有单独分享入口的应用
        sharePackages.add("com.tencent.mm");
        sharePackages.add("com.facebook.katana");
        sharePackages.add("com.instagram.android");

        shareMimeTypes.add("image/");
        shareMimeTypes.add("video/");
        shareMimeTypes.add("audio/");
    }

    /**
     * Starts a new set each time the package name changes in the resolve list and stores the last
     * set after the final item. Entries for one package must therefore be adjacent, or a later run
     * replaces the earlier set. Packages missing from the list keep their old entry. Returns true
     * for any non-null list, even an empty one.
     */
    private static boolean collectTargets(List resolveList) {
        boolean updated = false;
        if (resolveList != null) {
            HashSet targetSet = null;
            String packageName = null;
            for (int i = 0; i < resolveList.size(); i++) {
                ResolveInfo resolveInfo = (ResolveInfo) resolveList.get(i);
                if (packageName == null) {
                    packageName = resolveInfo.activityInfo.packageName;
                    targetSet = new HashSet();
                }

                // For the list A1, A2, B1: A's set {A1, A2} is stored when B1 arrives, and B's set
                // {B1} is stored by the last-item check below.
                if (!packageName.equals(resolveInfo.activityInfo.packageName)) {
                    shareTargets.put(packageName, targetSet);
                    targetSet = new HashSet();
                    packageName = resolveInfo.activityInfo.packageName;
                }

                ShareTargetInfo targetInfo = new ShareTargetInfo();
                targetInfo.packageName = resolveInfo.activityInfo.packageName;
                targetInfo.componentName = resolveInfo.activityInfo.name;
                targetInfo.targetActivity = resolveInfo.activityInfo.targetActivity;
                targetInfo.icon = resolveInfo.activityInfo.icon;
                targetInfo.labelRes = resolveInfo.labelRes;
                // ShareTargetInfo keeps Object equality, so every ResolveInfo adds its own
                // element.
                targetSet.add(targetInfo);

                if (i == resolveList.size() - 1) {
                    shareTargets.put(packageName, targetSet);
                }
            }
            updated = true;
        }
        return updated;
    }

    /**
     * Re-queries one package's ACTION_SEND activities through PluginManager and replaces that
     * package's entry. A RemoteException is printed and leaves the map unchanged.
     */
    private static void queryShareTargets(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        intent.setPackage(packageName);
        try {
            List resolveList = PluginManager.getInstance().queryIntentActivities(intent, null, 0);
            collectTargets(resolveList);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The result is true when the query returned a list, whether or not it held any share
     * activities. It is false after a RemoteException or a null list.
     */
    public static boolean hasShareActivities(Context context, IPluginManager iPluginManager) {
        boolean updated = false;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        try {
            List resolveList = iPluginManager.queryIntentActivities(intent, null, 0);
            updated = collectTargets(resolveList);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return updated;
    }

    /**
     * Call after shareTargets is filled, since every component state is derived from the map's
     * current keys.
     */
    public static void updateComponentStates(Context context) {
        Iterator it = shareTargets.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
        }

        // listedCount counts listed packages that have targets. For example, five packages in
        // shareTargets with two of them listed gives 2 < 5, so the remain component is enabled.
        int listedCount = 0;
        String shareClassName = null;
        Iterator pkgIt = sharePackages.iterator();
        while (pkgIt.hasNext()) {
            String packageName = (String) pkgIt.next();
            boolean enabled = false;
            // The same name pattern is built in enableShare and disableShare, so all three must
            // agree.
            shareClassName = "magic.share_" + packageName;
            if (shareTargets.containsKey(packageName)) {
                listedCount++;
                enabled = true;
            }

            if (shareClassName != null) {
                try {
                    ComponentName componentName = new ComponentName(context.getPackageName(), shareClassName);
                    context.getPackageManager().setComponentEnabledSetting(componentName,
                            (enabled)
                                    ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                } catch (Exception e) {
                    Log.i("Share", "DroidPlugin not Support Share");
                }
            }
        }

        // now, we know the enabled Components, can deal with remainder components
        // listedCount < shareTargets.size()表示存在不在sharePackages中的应用，需要启用统一的剩余入口
        boolean enabled = listedCount < shareTargets.size();
        try {
            ComponentName remainComponentName = new ComponentName(context.getPackageName(), "magic.share_remain.apps");
            context.getPackageManager().setComponentEnabledSetting(remainComponentName,
                    (enabled)
                            ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            Log.i("Share", "DroidPlugin not Support Share");
        }
    }

    /**
     * Enables the package's own component if it is a listed package, otherwise the shared remain
     * component, then re-queries that package's targets into shareTargets. A null name does
     * nothing.
     */
    public static void enableShare(Context context, String packageName) {
        if (packageName != null) {
            String componentName = null;
            Iterator it = sharePackages.iterator();
            while (it.hasNext()) {
                String pkg = (String) it.next();
                if (pkg.equals(packageName)) {
                    componentName = "magic.share_" + packageName;
                }
            }
            try {
                if (componentName == null)
                    componentName = "magic.share_remain.apps";
                ComponentName remainComponentName = new ComponentName(context.getPackageName(), componentName);
                context.getPackageManager().setComponentEnabledSetting(remainComponentName,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
            } catch (Exception e) {
                Log.i("Share", "DroidPlugin not Support Share");
            }
            queryShareTargets(context, packageName);
        }
    }

    /**
     * Like enableShare, but it disables the component and removes the package from shareTargets
     * without querying. Disabling the remain component for one unlisted package also hides it for
     * every other unlisted package until it is enabled again.
     */
    public static void disableShare(Context context, String packageName) {
        if (packageName != null) {
            String componentName = null;
            Iterator it = sharePackages.iterator();
            while (it.hasNext()) {
                String pkg = (String) it.next();
                if (pkg.equals(packageName))
                    componentName = "magic.share_" + packageName;
            }
            try {
                if (componentName == null)
                    componentName = "magic.share_remain.apps";
                ComponentName remainComponentName = new ComponentName(context.getPackageName(), componentName);
                context.getPackageManager().setComponentEnabledSetting(remainComponentName,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            } catch (Exception e) {
                Log.i("Share", "DroidPlugin not Support Share");
            }
            shareTargets.remove(packageName);
        }
    }
}
