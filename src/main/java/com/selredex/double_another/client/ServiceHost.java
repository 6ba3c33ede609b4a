package com.selredex.double_another.client;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;

import com.selredex.component.ComponentRecord;
import com.selredex.double_another.plugin.PluginManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Plugin services that run inside a stub process. The stub service of a ":PluginN" process gets the
 * plugin's intent under the "com.selredex.double_another.OldIntent" extra and the plugin service's
 * ServiceInfo under "target_info"; it creates that plugin service once (HookManager.createService)
 * and hands it each call with the original intent. The plugin manager hears of each plugin service
 * created and destroyed. Sixty numbered classes, P0 to P59, each a separate class name that can be
 * declared on its own in the manifest.
 */
public class ServiceHost extends Service {
    /**
     * The plugin services hosted here, by component.
     */
    private final Map<ComponentName, ServiceRecord> services = new HashMap<ComponentName, ServiceRecord>();

    /**
     * One plugin service instance. It is also the token its Service is attached with
     * (HookManager.createService), so it is a Binder.
     */
    public static class ServiceRecord extends Binder {
        public Service service;
        ServiceInfo info;
    }

    /**
     * This stub service as the manifest declares it; null when it is not declared.
     */
    private ServiceInfo getStubInfo() {
        try {
            return getPackageManager().getServiceInfo(new ComponentName(this, getClass()), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The hosted plugin service, created on first use; null when this process cannot create it.
     */
    private Service getService(ComponentRecord record) {
        ServiceRecord service = services.get(record.component);
        if (service == null) {
            service = new ServiceRecord();
            if (HookManager.getInstance().createService(record, service) == null) {
                return null;
            }
            service.info = (ServiceInfo) record.info;
            services.put(record.component, service);
            PluginManager.getInstance().onServiceCreated(getStubInfo(), service.info);
        }
        return service.service;
    }

    /**
     * A plugin service that this process cannot create (it does not run that plugin) is handed to
     * the plugin manager to start in the right process.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ComponentRecord record = ComponentRecord.parseServiceIntent(intent);
        if (record == null) {
            return START_NOT_STICKY;
        }
        Service service = getService(record);
        if (service == null) {
            DockerProcess.restartService(this, startId, record.intent);
            return START_NOT_STICKY;
        }
        return service.onStartCommand(record.intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        ComponentRecord record = ComponentRecord.parseServiceIntent(intent);
        Service service = record != null ? getService(record) : null;
        return service != null ? service.onBind(record.intent) : null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        ComponentRecord record = ComponentRecord.parseServiceIntent(intent);
        ServiceRecord service = record != null ? services.get(record.component) : null;
        return service != null && service.service.onUnbind(record.intent);
    }

    @Override
    public void onDestroy() {
        ServiceInfo stubInfo = getStubInfo();
        for (ServiceRecord service : services.values()) {
            service.service.onDestroy();
            PluginManager.getInstance().onServiceDestroyed(stubInfo, service.info);
        }
        services.clear();
    }

    /**
     * The numbered subclasses add no code, so they all behave exactly like ServiceHost.
     */
    public static class P0 extends ServiceHost {
    }

    public static class P1 extends ServiceHost {
    }

    public static class P2 extends ServiceHost {
    }

    public static class P3 extends ServiceHost {
    }

    public static class P4 extends ServiceHost {
    }

    public static class P5 extends ServiceHost {
    }

    public static class P6 extends ServiceHost {
    }

    public static class P7 extends ServiceHost {
    }

    public static class P8 extends ServiceHost {
    }

    public static class P9 extends ServiceHost {
    }

    public static class P10 extends ServiceHost {
    }

    public static class P11 extends ServiceHost {
    }

    public static class P12 extends ServiceHost {
    }

    public static class P13 extends ServiceHost {
    }

    public static class P14 extends ServiceHost {
    }

    public static class P15 extends ServiceHost {
    }

    public static class P16 extends ServiceHost {
    }

    public static class P17 extends ServiceHost {
    }

    public static class P18 extends ServiceHost {
    }

    public static class P19 extends ServiceHost {
    }

    public static class P20 extends ServiceHost {
    }

    public static class P21 extends ServiceHost {
    }

    public static class P22 extends ServiceHost {
    }

    public static class P23 extends ServiceHost {
    }

    public static class P24 extends ServiceHost {
    }

    public static class P25 extends ServiceHost {
    }

    public static class P26 extends ServiceHost {
    }

    public static class P27 extends ServiceHost {
    }

    public static class P28 extends ServiceHost {
    }

    public static class P29 extends ServiceHost {
    }

    public static class P30 extends ServiceHost {
    }

    public static class P31 extends ServiceHost {
    }

    public static class P32 extends ServiceHost {
    }

    public static class P33 extends ServiceHost {
    }

    public static class P34 extends ServiceHost {
    }

    public static class P35 extends ServiceHost {
    }

    public static class P36 extends ServiceHost {
    }

    public static class P37 extends ServiceHost {
    }

    public static class P38 extends ServiceHost {
    }

    public static class P39 extends ServiceHost {
    }

    public static class P40 extends ServiceHost {
    }

    public static class P41 extends ServiceHost {
    }

    public static class P42 extends ServiceHost {
    }

    public static class P43 extends ServiceHost {
    }

    public static class P44 extends ServiceHost {
    }

    public static class P45 extends ServiceHost {
    }

    public static class P46 extends ServiceHost {
    }

    public static class P47 extends ServiceHost {
    }

    public static class P48 extends ServiceHost {
    }

    public static class P49 extends ServiceHost {
    }

    public static class P50 extends ServiceHost {
    }

    public static class P51 extends ServiceHost {
    }

    public static class P52 extends ServiceHost {
    }

    public static class P53 extends ServiceHost {
    }

    public static class P54 extends ServiceHost {
    }

    public static class P55 extends ServiceHost {
    }

    public static class P56 extends ServiceHost {
    }

    public static class P57 extends ServiceHost {
    }

    public static class P58 extends ServiceHost {
    }

    public static class P59 extends ServiceHost {
    }
}
