/*
 * Rebuilds the component that a wrapping intent carries. Each parse method reads the wrapped
 * intent from the OldIntent extra. It takes the activity or service info from the target_info
 * extra, or, if that is absent, asks PluginManager to resolve it for the current virtual uid. It
 * names the component from the wrapped intent, or else from the info's package and class. A record
 * comes back only when both the wrapped intent and the info are found; otherwise the result is
 * null.
 */
package com.selredex.component;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.ServiceInfo;
import android.os.RemoteException;

import com.selredex.double_another.core.PluginProcessManager;
import com.selredex.double_another.plugin.PluginManager;
import com.selredex.helper.Log;

public final class ComponentRecord {



    private static final String TAG = ComponentRecord.class.getSimpleName();

    /**
     * flags is always 0 from the parse methods; all fields stay public and can be changed after
     * construction.
     */
    public  int flags;
    public  Intent intent;
    public  ComponentName component;
    public  ComponentInfo info;

    /**
     * Private so that records come only from the parse methods.
     */
    private ComponentRecord(int flags, Intent intent, ComponentName component, ComponentInfo info) {
        this.flags = flags;
        this.intent = intent;
        this.component = component;
        this.info = info;
    }

    public static ComponentRecord parseActivityIntent(Intent target) {
        if (target == null) {
            return null;
        }
        // The wrapped intent is what gets resolved and stored; without it there is nothing to
        // rebuild.
        Intent oldIntent = target.getParcelableExtra("com.selredex.double_another.OldIntent");
        if (oldIntent == null) {
            return null;
        }
        // Info carried in the wrapper is used first, so the remote lookup runs only when it is
        // absent.
        ActivityInfo info = target.getParcelableExtra("target_info");
        if (info == null) {
            try {
                // On RemoteException the trace is only printed and info stays null, so the check
                // below logs and returns null.
                info = PluginManager.getInstance().resolveActivityInfo(PluginProcessManager.getCurrentVUid(), oldIntent, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (info == null) {
                Log.e(TAG, "target info is NULL! intent = " + oldIntent.toString());
                return null;
            }
        }


        ComponentName component;
        // An explicit component in the wrapped intent wins; otherwise it is built from the info,
        // e.g. package com.example and class com.example.Foo give com.example/com.example.Foo.
        if (oldIntent.getComponent() != null) {
            component = oldIntent.getComponent();
        } else {
            component = new ComponentName(info.packageName, info.name);
        }
        return new ComponentRecord(0, oldIntent, component, info);
    }

    public static ComponentRecord parseServiceIntent(Intent target) {
        if (target == null) {
            return null;
        }
        Intent oldIntent = target.getParcelableExtra("com.selredex.double_another.OldIntent");
        if (oldIntent == null) {
            return null;
        }
        // Same steps as parseActivityIntent, but both the extra and the lookup yield ServiceInfo.
        ServiceInfo info = target.getParcelableExtra("target_info");
        if (info == null) {
            try {
                info = PluginManager.getInstance().resolveServiceInfo(PluginProcessManager.getCurrentVUid(), oldIntent, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (info == null) {
                Log.e(TAG, "target info is NULL! intent = " + oldIntent.toString());
                return null;
            }
        }


        ComponentName component;
        if (oldIntent.getComponent() != null) {
            component = oldIntent.getComponent();
        } else {
            component = new ComponentName(info.packageName, info.name);
        }
        return new ComponentRecord(0, oldIntent, component, info);
    }

    /**
     * Same as parseServiceIntent except that target is read with no null check first, so the
     * caller must pass a non-null intent.
     */
    public static ComponentRecord parseServiceIntentAlt(Intent target) {

        Intent oldIntent = target.getParcelableExtra("com.selredex.double_another.OldIntent");
        if (oldIntent == null) {
            return null;
        }
        ServiceInfo info = target.getParcelableExtra("target_info");
        if (info == null) {
            try {
                info = PluginManager.getInstance().resolveServiceInfo(PluginProcessManager.getCurrentVUid(), oldIntent, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (info == null) {
                Log.e(TAG, "target info is NULL! intent = " + oldIntent.toString());
                return null;
            }
        }
        ComponentName component;
        if (oldIntent.getComponent() != null) {
            component = oldIntent.getComponent();
        } else {
            component = new ComponentName(info.packageName, info.name);
        }
        return new ComponentRecord(0, oldIntent, component, info);
    }
}
