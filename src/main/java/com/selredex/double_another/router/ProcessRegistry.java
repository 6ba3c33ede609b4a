package com.selredex.double_another.router;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.text.TextUtils;

import com.selredex.double_another.service.PendingIntentData;
import com.selredex.helper.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One ProcessRecord per stub process (":PluginN"): which plugin package and process it runs, its
 * client binder and the components it hosts. A record is made when a stub of the process is
 * handed to a target (attachComponent), so the process counts as busy before its client attaches,
 * and it is dropped when the process dies (removeProcess).
 */
public class ProcessRegistry {
    private static final String TAG = ProcessRegistry.class.getSimpleName();

    /**
     * Keyed by stub process name.
     */
    private final Map records = new LinkedHashMap();
    /**
     * The uid of the host app, which every stub process runs under; a record has it until a
     * component reports its uid.
     */
    private int hostUid;

    public synchronized void init(Context context) {
        this.hostUid = context.getApplicationInfo().uid;
        this.records.clear();
    }

    public synchronized void clear() {
        this.records.clear();
    }

    private ProcessRecord getOrCreate(String stubProcessName) {
        ProcessRecord record = (ProcessRecord) records.get(stubProcessName);
        if (record == null) {
            record = new ProcessRecord(stubProcessName, hostUid);
            records.put(stubProcessName, record);
        }
        return record;
    }

    private ProcessRecord findByTarget(ComponentInfo target) {
        for (Object value : records.values()) {
            ProcessRecord record = (ProcessRecord) value;
            if (TextUtils.equals(record.packageName, target.packageName)
                    && TextUtils.equals(record.processName, target.processName)) {
                return record;
            }
        }
        return null;
    }

    /**
     * Removes the record of a dead process and returns it, or null when no record has that pid.
     */
    public synchronized ProcessRecord removeProcess(int pid, int uid) {
        ProcessRecord record = getRecordByPid(pid);
        if (record != null) {
            records.remove(record.stubProcessName);
        }
        return record;
    }

    /**
     * The stub process that runs (or is reserved for) the target's package and process, or null.
     */
    public synchronized String findProcessName(ComponentInfo target) {
        ProcessRecord record = findByTarget(target);
        return record != null ? record.stubProcessName : null;
    }

    /**
     * True when the stub provider is bound to a provider of another plugin process than the one
     * its process runs; it serves every provider of its own plugin process.
     */
    public synchronized boolean isBusy(ProviderInfo stubInfo) {
        ProcessRecord record = (ProcessRecord) records.get(stubInfo.processName);
        ComponentInfo bound = record != null ? (ComponentInfo) record.bindings.get(stubInfo.name) : null;
        return bound != null && !(TextUtils.equals(bound.packageName, record.packageName)
                && TextUtils.equals(bound.processName, record.processName));
    }

    public synchronized void bindProvider(ProviderInfo stubInfo, ProviderInfo targetInfo) {
        getOrCreate(stubInfo.processName).bindings.put(stubInfo.name, targetInfo);
    }

    /**
     * True when the stub process runs or is reserved for a plugin process.
     */
    public synchronized boolean isProcessBusy(String stubProcessName) {
        return records.containsKey(stubProcessName);
    }

    /**
     * Reserves the stub's process for the target's package and process and binds the stub
     * component (activity, service, provider or receiver) to the target.
     */
    public synchronized void attachComponent(ComponentInfo stubInfo, ComponentInfo targetInfo) {
        ProcessRecord record = getOrCreate(stubInfo.processName);
        record.packageName = targetInfo.packageName;
        record.processName = targetInfo.processName;
        record.bindings.put(stubInfo.name, targetInfo);
    }

    public synchronized String getProcessNameForPid(int pid) {
        ProcessRecord record = getRecordByPid(pid);
        return record != null ? record.processName : null;
    }

    public synchronized void onActivityCreated(int pid, int uid, ActivityInfo stubInfo, ActivityInfo targetInfo) {
        ProcessRecord record = getRecordByPid(pid);
        if (record == null) {
            Log.w(TAG, "onActivityCreated: no process with pid " + pid);
            return;
        }
        record.uid = uid;
        record.activities.add(targetInfo);
    }

    public synchronized void onActivityDestroyed(int pid, int uid, ActivityInfo stubInfo, ActivityInfo targetInfo) {
        ProcessRecord record = getRecordByPid(pid);
        if (record == null) {
            Log.w(TAG, "onActivityDestroyed: no process with pid " + pid);
            return;
        }
        // One instance of the activity goes; others of the same class stay.
        for (Iterator it = record.activities.iterator(); it.hasNext(); ) {
            ActivityInfo info = (ActivityInfo) it.next();
            if (TextUtils.equals(info.name, targetInfo.name)) {
                it.remove();
                break;
            }
        }
    }

    /**
     * A running activity got a new intent: the uid is refreshed and the activity stays listed
     * once, as it was.
     */
    public synchronized void onNewIntent(int pid, int uid, ActivityInfo stubInfo, ActivityInfo targetInfo) {
        onActivityDestroyed(pid, uid, stubInfo, targetInfo);
        onActivityCreated(pid, uid, stubInfo, targetInfo);
    }

    public synchronized void onServiceCreated(int pid, int uid, ServiceInfo stubInfo, ServiceInfo targetInfo) {
        ProcessRecord record = getRecordByPid(pid);
        if (record == null) {
            Log.w(TAG, "onServiceCreated: no process with pid " + pid);
            return;
        }
        record.uid = uid;
        removeByName(record.services, targetInfo.name);
        record.services.add(targetInfo);
    }

    public synchronized void onServiceDestroyed(int pid, int uid, ServiceInfo stubInfo, ServiceInfo targetInfo) {
        ProcessRecord record = getRecordByPid(pid);
        if (record == null) {
            Log.w(TAG, "onServiceDestroyed: no process with pid " + pid);
            return;
        }
        removeByName(record.services, targetInfo.name);
    }

    public synchronized void onProviderCreated(int pid, int uid, ProviderInfo stubInfo, ProviderInfo targetInfo) {
        ProcessRecord record = getRecordByPid(pid);
        if (record == null) {
            Log.w(TAG, "onProviderCreated: no process with pid " + pid);
            return;
        }
        record.uid = uid;
        record.bindings.put(stubInfo.name, targetInfo);
        removeByName(record.providers, targetInfo.name);
        record.providers.add(targetInfo);
    }

    private static void removeByName(Collection infos, String name) {
        for (Iterator it = infos.iterator(); it.hasNext(); ) {
            if (TextUtils.equals(((ComponentInfo) it.next()).name, name)) {
                it.remove();
            }
        }
    }

    /**
     * A client reports itself from its stub process: the record of that process (made now if the
     * process was not reserved) gets the pid, the plugin package and process and the client binder.
     */
    public synchronized void onClientAttached(int pid, String stubProc, String targProc, String targPack, IBinder client, int pending) {
        ProcessRecord record = getOrCreate(stubProc);
        record.pid = pid;
        if (targProc != null) record.processName = targProc;
        if (targPack != null) record.packageName = targPack;
        record.client = client;
        record.pending = pending;
    }

    /**
     * The processes of a (host) uid, as RunningAppProcessInfo with the plugin's process and
     * package names in place of the stub's.
     */
    public synchronized Collection getProcessItems(int uid) {
        List items = new ArrayList();
        for (Object value : records.values()) {
            ProcessRecord record = (ProcessRecord) value;
            if (record.uid == uid && record.isValid()) {
                ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                        record.processName, record.pid, new String[]{record.packageName});
                info.uid = record.uid;
                items.add(info);
            }
        }
        return items;
    }

    /**
     * The client binder (IDockerClient) of the process that runs the component's package and
     * process, or null.
     */
    public synchronized IBinder getClientBinder(ComponentInfo info) {
        ProcessRecord record = findByTarget(info);
        return record != null ? record.client : null;
    }

    public synchronized ProcessRecord getRecordByPid(int pid) {
        for (Object value : records.values()) {
            ProcessRecord record = (ProcessRecord) value;
            if (record.pid == pid && record.client != null) {
                return record;
            }
        }
        return null;
    }

    public ProcessRecord getProcessRecord(int pid) {
        return getRecordByPid(pid);
    }

    public synchronized ProcessRecord getProcessRecordByActivity(ActivityInfo info) {
        return findByTarget(info);
    }

    public synchronized List getProcessesForPackages(Set packages) {
        List result = new ArrayList();
        for (Object value : records.values()) {
            ProcessRecord record = (ProcessRecord) value;
            if (packages.contains(record.packageName)) {
                result.add(record);
            }
        }
        return result;
    }

    public synchronized List<ProcessRecord> getAllProcesses() {
        return new ArrayList<ProcessRecord>(records.values());
    }

    /**
     * The processes that run the given plugin package.
     */
    public synchronized List getProcessesByName(String packageName) {
        List result = new ArrayList();
        for (Object value : records.values()) {
            ProcessRecord record = (ProcessRecord) value;
            if (TextUtils.equals(packageName, record.packageName)) {
                result.add(record);
            }
        }
        return result;
    }

    public synchronized int getProcessCount() {
        return records.size();
    }

    /**
     * A stub process and what runs in it. processName and packageName are those of the plugin
     * (target); stubProcessName is the ":PluginN" process that hosts it. It is guarded by the
     * registry's lock, as the registry changes it.
     */
    public class ProcessRecord {
        public final String stubProcessName;
        public String processName;
        public String packageName;
        int pid;
        int uid;
        IBinder client;
        int pending;
        /**
         * Stub component name to the plugin component it stands for.
         */
        final Map bindings = new HashMap();
        final List activities = new ArrayList();
        final Set services = new LinkedHashSet();
        final Set providers = new LinkedHashSet();
        /**
         * IntentSender token to what the process registered for it.
         */
        final Map intentSenders = new HashMap();

        ProcessRecord(String stubProcessName, int uid) {
            this.stubProcessName = stubProcessName;
            this.uid = uid;
        }

        /**
         * True once a client has attached with its pid and the plugin's package and process.
         */
        public boolean isValid() {
            synchronized (ProcessRegistry.this) {
                return pid > 0 && client != null && packageName != null && processName != null;
            }
        }

        public int getPid() {
            return pid;
        }

        public int getUid() {
            return uid;
        }

        public IBinder getBinder() {
            return client;
        }

        /**
         * Class names of the plugin activities, services and providers running in the process.
         */
        public List<String> getComponents() {
            synchronized (ProcessRegistry.this) {
                List<String> names = new ArrayList<String>();
                for (Object info : activities) {
                    names.add(((ComponentInfo) info).name);
                }
                for (Object info : services) {
                    names.add(((ComponentInfo) info).name);
                }
                for (Object info : providers) {
                    names.add(((ComponentInfo) info).name);
                }
                return names;
            }
        }

        public Set<ServiceInfo> getServices() {
            synchronized (ProcessRegistry.this) {
                return new LinkedHashSet<ServiceInfo>(services);
            }
        }

        public void registerIntentSender(IBinder key, Intent[] intents, String resolvedType, int vuid) {
            synchronized (ProcessRegistry.this) {
                intentSenders.put(key, new PendingIntentData(intents, resolvedType, vuid));
            }
        }

        /**
         * The package of this process when it registered the IntentSender, else null.
         */
        public String getPackageNameForToken(IBinder token) {
            synchronized (ProcessRegistry.this) {
                return intentSenders.containsKey(token) ? packageName : null;
            }
        }

        /**
         * The virtual uid that registered the IntentSender, or -1 when this process did not.
         */
        public int getVUidForIntentSender(IBinder token) {
            synchronized (ProcessRegistry.this) {
                PendingIntentData data = (PendingIntentData) intentSenders.get(token);
                return data != null ? data.vuid : -1;
            }
        }
    }
}
