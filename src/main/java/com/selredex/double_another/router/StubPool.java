package com.selredex.double_another.router;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.RemoteException;

import com.selredex.double_another.stub.ActivityDialogProxy;
import com.selredex.process.PluginIndexUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stub components of the host manifest grouped by their ":PluginN" process (activities,
 * translucent activities of ActivityDialogProxy, providers, services and receivers), and which of
 * those processes are in use by an attached client.
 */
public class StubPool {
    /**
     * Stub process name to its stubs, in plugin index order.
     */
    private final Map processes = new LinkedHashMap();
    /**
     * Stub processes whose client has attached and not yet died.
     */
    private final Set used = new HashSet();
    /**
     * "package/process" of a plugin to the stub process last looked up for it. The routers look up
     * candidates in turn and take the last one they looked at, so this is the process the plugin
     * got; releaseStub finds it here.
     */
    private final Map assigned = new HashMap();

    private static class Stubs {
        final List activities = new ArrayList();
        final List translucentActivities = new ArrayList();
        final List providers = new ArrayList();
        final List services = new ArrayList();
        final List receivers = new ArrayList();
    }

    /**
     * Reads the stubs from the host's own manifest. Only components in a process whose name ends in
     * ":PluginN" (N from 0 to 59) are stubs.
     */
    public synchronized void init(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_ACTIVITIES | PackageManager.GET_PROVIDERS
                        | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES);
        Map found = new HashMap();
        if (info.activities != null) {
            for (ActivityInfo activity : info.activities) {
                Stubs stubs = stubsOf(found, activity);
                if (stubs != null) {
                    if (activity.name.startsWith(ActivityDialogProxy.class.getName())) {
                        stubs.translucentActivities.add(activity);
                    } else {
                        stubs.activities.add(activity);
                    }
                }
            }
        }
        if (info.providers != null) {
            for (ProviderInfo provider : info.providers) {
                Stubs stubs = stubsOf(found, provider);
                if (stubs != null) {
                    stubs.providers.add(provider);
                }
            }
        }
        if (info.services != null) {
            for (ServiceInfo service : info.services) {
                Stubs stubs = stubsOf(found, service);
                if (stubs != null) {
                    stubs.services.add(service);
                }
            }
        }
        if (info.receivers != null) {
            for (ActivityInfo receiver : info.receivers) {
                Stubs stubs = stubsOf(found, receiver);
                if (stubs != null) {
                    stubs.receivers.add(receiver);
                }
            }
        }
        List names = new ArrayList(found.keySet());
        Collections.sort(names, new Comparator() {
            @Override
            public int compare(Object left, Object right) {
                return PluginIndexUtil.parsePluginIndex((String) left) - PluginIndexUtil.parsePluginIndex((String) right);
            }
        });
        processes.clear();
        for (Object name : names) {
            processes.put(name, found.get(name));
        }
    }

    private static Stubs stubsOf(Map found, ComponentInfo info) {
        if (info.processName == null || !PluginIndexUtil.isValidPluginIndex(PluginIndexUtil.parsePluginIndex(info.processName))) {
            return null;
        }
        Stubs stubs = (Stubs) found.get(info.processName);
        if (stubs == null) {
            stubs = new Stubs();
            found.put(info.processName, stubs);
        }
        return stubs;
    }

    public synchronized void release() {
        processes.clear();
        used.clear();
        assigned.clear();
    }

    /**
     * Gives the stub process of a plugin that died back to the pool.
     */
    public synchronized void releaseStub(String packageName, String processName) {
        Object stubProcess = assigned.get(packageName + "/" + processName);
        if (stubProcess != null) {
            used.remove(stubProcess);
        }
    }

    public synchronized void markUsed(String stubProcessName) {
        used.add(stubProcessName);
    }

    /**
     * The stub processes to try for a plugin process: the free ones in index order, then the ones in
     * use. Any stub process can run any plugin process, so the target's name does not narrow them.
     */
    public synchronized Iterable<String> getStubProcesses(String targetProcessName) {
        List<String> free = new ArrayList<String>();
        List<String> busy = new ArrayList<String>();
        for (Object name : processes.keySet()) {
            if (used.contains(name)) {
                busy.add((String) name);
            } else {
                free.add((String) name);
            }
        }
        free.addAll(busy);
        return free;
    }

    /**
     * The stubs of the process that match the target's kind (provider, service or activity).
     */
    public synchronized List findStubs(String stubProcessName, ComponentInfo target) {
        Stubs stubs = lookUp(stubProcessName, target);
        if (stubs == null) {
            return new ArrayList();
        }
        if (target instanceof ProviderInfo) {
            return new ArrayList(stubs.providers);
        } else if (target instanceof ServiceInfo) {
            return new ArrayList(stubs.services);
        }
        return new ArrayList(stubs.activities);
    }

    /**
     * The activity stubs of the process: translucent (dialog) ones for a translucent, floating or
     * wallpaper target, else the plain ones.
     */
    public synchronized List findStubs(String stubProcessName, ActivityInfo target, boolean translucent) {
        Stubs stubs = lookUp(stubProcessName, target);
        if (stubs == null) {
            return new ArrayList();
        }
        return new ArrayList(translucent ? stubs.translucentActivities : stubs.activities);
    }

    private Stubs lookUp(String stubProcessName, ComponentInfo target) {
        assigned.put(target.packageName + "/" + target.processName, stubProcessName);
        return (Stubs) processes.get(stubProcessName);
    }

    /**
     * The stub receiver for a static receiver of the target's package and process: one of the
     * process that already runs it, else one of the first free process, which is then reserved for
     * it. Throws when every process is busy.
     */
    public synchronized ActivityInfo getStubReceiver(ProcessRegistry registry, ActivityInfo target) throws RemoteException {
        String processName = registry.findProcessName(target);
        if (processName != null) {
            Stubs stubs = lookUp(processName, target);
            if (stubs != null && stubs.receivers.size() > 0) {
                return (ActivityInfo) stubs.receivers.get(0);
            }
        }
        for (String stubProcess : getStubProcesses(target.processName)) {
            Stubs stubs = (Stubs) processes.get(stubProcess);
            if (stubs.receivers.size() > 0 && !registry.isProcessBusy(stubProcess)) {
                ActivityInfo stubInfo = (ActivityInfo) stubs.receivers.get(0);
                lookUp(stubProcess, target);
                registry.attachComponent(stubInfo, target);
                return stubInfo;
            }
        }
        throw new RemoteException("no free stub process for receivers of " + target.packageName);
    }
}
