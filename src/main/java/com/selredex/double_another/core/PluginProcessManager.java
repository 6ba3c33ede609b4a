package com.selredex.double_another.core;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Process;

import com.selredex.double_another.PluginApplication;
import com.selredex.double_another.client.DockerProcess;
import com.selredex.double_another.client.IDockerClient;
import com.selredex.double_another.plugin.PluginManager;
import com.selredex.helper.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * This process's plugin state: its client binder, the plugin Applications created here and the
 * package it runs.
 */
public final class PluginProcessManager {
    private static final String TAG = PluginProcessManager.class.getSimpleName();

    /**
     * This process's client (its DockerProcess), which it reports to the plugin manager. Set
     * before DockerProcess.init runs.
     */
    public static IDockerClient sClient;

    /**
     * The plugin Applications created in this process, by package. Guarded by the class lock.
     */
    private static final Map<String, Application> sPluginApplications = new HashMap<String, Application>();
    /**
     * The first package whose Application was created here.
     */
    private static String sDefaultPackageName;

    private PluginProcessManager() {
    }

    /**
     * The virtual uid of this process, as the plugin manager gives it; -1 outside a plugin
     * process.
     */
    public static int getCurrentVUid() {
        return PluginManager.getInstance().getVirtualUid(getDefaultPackageName(), Process.myPid());
    }

    /**
     * The package this process runs: the one DockerProcess was initialised with, else the first
     * plugin whose Application was created here; null when neither is known.
     */
    public static synchronized String getDefaultPackageName() {
        if (DockerProcess.getInstance() != null && DockerProcess.getPackageName() != null) {
            return DockerProcess.getPackageName();
        }
        return sDefaultPackageName;
    }

    /**
     * True for a package that runs as a plugin in this process.
     */
    public static synchronized boolean containsPackage(String packageName) {
        return packageName != null
                && (sPluginApplications.containsKey(packageName) || packageName.equals(getDefaultPackageName()));
    }

    /**
     * The plugin's Application in this process. The first call for a package creates it from the
     * installed package's code (its own Application class, or Application when it names none),
     * attaches it to the package's context and runs its onCreate. Null when the package cannot be
     * loaded.
     */
    public static synchronized Application getPluginContext(String packageName) {
        Application application = sPluginApplications.get(packageName);
        if (application != null) {
            return application;
        }
        Context host = DockerProcess.getContext() != null ? DockerProcess.getContext() : PluginApplication.getAppContext();
        try {
            Context packageContext = host.createPackageContext(packageName,
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            ApplicationInfo info = packageContext.getApplicationInfo();
            String className = info.className != null ? info.className : Application.class.getName();
            Class<?> applicationClass = packageContext.getClassLoader().loadClass(className);
            application = Instrumentation.newApplication(applicationClass, packageContext);
        } catch (Exception e) {
            Log.e(TAG, "cannot create the Application of " + packageName, e);
            return null;
        }
        sPluginApplications.put(packageName, application);
        if (sDefaultPackageName == null) {
            sDefaultPackageName = packageName;
        }
        Log.i(TAG, "plugin application created: " + packageName + " " + application.getClass().getName());
        application.onCreate();
        return application;
    }
}
