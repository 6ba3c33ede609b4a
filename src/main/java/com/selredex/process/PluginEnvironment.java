/*
 * Sets up the plugin side of an app process and patches package names inside framework objects.
 * initPlugin must run first. It stores the Application, finds this process's name and plugin index
 * in the running-process list, and creates the DockerProcess client. notifyPluginReady later
 * initialises that client only in the main process, where the index is -1. The fix methods write
 * package names into ContextImpl and ContentResolver fields, either through mirror refs or through
 * plain reflection. State lives in static fields with no locking.
 */
package com.selredex.process;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.selredex.double_another.client.DockerProcess;
import com.selredex.helper.Log;
import com.selredex.helper.compat.ActivityThreadCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import mirror.android.app.ContextImplKitkatRef;
import mirror.android.app.ContextImplNougatRef;
import ref.android.app.ContextImplRef;
import mirror.android.content.ContentResolverJBMR2Ref;

public final class PluginEnvironment {

    private static Application application;
    /**
     * The log tag is taken from DockerProcess's name, not from this class.
     */
    private static final String TAG = DockerProcess.class.getSimpleName();
    private static DockerProcess pluginClient;
    /**
     * -1 means the process name has no plugin suffix; otherwise it holds the number parsed from a
     * suffix such as :Plugin3.
     */
    private static int pluginIndex = -1;
    private static String processName = null;

    public static void initPlugin(Context context) {
        // The cast requires the passed context to be the Application itself.
        application = (Application) context;
        parseProcessName(application);
        // Index -1 and valid indexes 0 to 59 get a client; any other parsed number leaves
        // pluginClient unset, so notifyPluginReady has nothing to initialise.
        if (pluginIndex == -1) {
            pluginClient = DockerProcess.create(-1);
        } else if (PluginIndexUtil.isValidPluginIndex(pluginIndex)) {
            pluginClient = DockerProcess.create(pluginIndex);
        }
    }

    public static void notifyPluginReady(Context context) {
        // Only the main-process client is initialised here; plugin-process clients are left alone.
        if (pluginClient != null && pluginIndex == -1) {
            pluginClient.init(context, -1, null, null);
        }
    }

    public static String getProcessName() {
        return processName;
    }


    /**
     * Finds this pid in the running-process list and records its name, e.g. com.host:Plugin12
     * splits into com.host and Plugin12, giving index 12; the boolean result tells whether an
     * index was parsed, and initPlugin ignores it.
     */
    private static boolean parseProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcess = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo process : appProcess) {
            if (process.pid == pid) {
                processName = process.processName;
                String[] splits = processName.split(":");
                // A bare :Plugin suffix passes this check, but parseInt of the empty remainder
                // throws, which is caught, so the index stays -1.
                if (splits.length == 2 && splits[1].length() > 1 && splits[1].startsWith("Plugin")) {
                    try {
                        pluginIndex = Integer.parseInt(splits[1].substring("Plugin".length()));
                        return true;
                    } catch (Exception ignored) {

                    }
                }
                return false;
            }
        }

        // the current process is not listed: terminate it
        System.exit(0);
        // Not reached after System.exit; present only so the method returns a value on every path.
        return false;
    }

    /**
     * Sets the loader used when extras are unparcelled, so plugin classes inside them can be
     * found; the same intent is returned for chaining.
     */
    public static Intent setClassLoader(Intent intent, ClassLoader loader) {
        intent.setExtrasClassLoader(loader);
        return intent;
    }


    public static void fixPackageName(Context context, String packageName) {

        // The base and op package names take DockerProcess's process name, not the packageName
        // argument, which only goes to the ContentResolver.
        ContextImplRef.mBasePackageName.set(context, DockerProcess.getProcessName());

        // mOpPackageName is set through a Nougat ref from API 24 and a KitKat ref from API 19;
        // below KitKat it is not written.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            ContextImplNougatRef.mOpPackageName.set(context, DockerProcess.getProcessName());
        }else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            ContextImplKitkatRef.mOpPackageName.set(context, DockerProcess.getProcessName());
        }


        // The resolver's package name field is written only from API 18 up.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ContentResolverJBMR2Ref.mPackageName.set(context.getContentResolver(), packageName);
        }
    }

    /**
     * Walks from the current activity thread to its application, then through ContextWrapper.mBase
     * to the ContextImpl, and sets mOpPackageName by reflection; any failure, such as a missing
     * method or field, is only logged.
     */
    public static void fixOpPackageName(String packageName) {

        try {
            // current activity thread
            Object activityThread = ActivityThreadCompat.currentActivityThread();

            // its application
            Method getApplicationMethod = activityThread.getClass().getDeclaredMethod("getApplication");
            Object currentApplication = getApplicationMethod.invoke(activityThread);

            // base context of the application
            Class contextWrapperClass = Class.forName("android.content.ContextWrapper");
            Field baseField = contextWrapperClass.getDeclaredField("mBase");
            baseField.setAccessible(true);
            Object currentContext = baseField.get(currentApplication);

            // final get and set mOpPackageName
            Class contextImplClass = Class.forName("android.app.ContextImpl");
            Field opPkgNameField = contextImplClass.getDeclaredField("mOpPackageName");
            opPkgNameField.setAccessible(true);
            opPkgNameField.set(currentContext, packageName);
        } catch (Exception e) {
            Log.e(TAG, "ERROR: " + e.getMessage());
        }

    }

}
