package com.selredex.double_another.stub;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.selredex.double_another.client.PendingResultInfo;
import com.selredex.double_another.core.PluginProcessManager;
import com.selredex.helper.Log;
import com.selredex.process.PluginEnvironment;

/**
 * Stub receiver of a ":PluginN" process. BroadcastCenter sends it the plugin's broadcast under the
 * "com.selredex.double_another.OldIntent" extra and the plugin receiver's ActivityInfo under
 * "target_info"; it creates that receiver with the plugin's class loader and runs it on the
 * original intent.
 */
public class BaseReceiver extends BroadcastReceiver {
    private static final String TAG = BaseReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent oldIntent = intent.getParcelableExtra("com.selredex.double_another.OldIntent");
        ActivityInfo targetInfo = intent.getParcelableExtra("target_info");
        if (oldIntent == null || targetInfo == null) {
            Log.w(TAG, "onReceive: no plugin intent or receiver in " + intent);
            return;
        }
        PendingResultInfo resultInfo = intent.getParcelableExtra("com.selredex.double_another.broadcast.param");
        try {
            Context pluginContext = getPluginContext(context, targetInfo.packageName);
            ClassLoader loader = pluginContext.getClassLoader();
            BroadcastReceiver receiver = (BroadcastReceiver) loader.loadClass(targetInfo.name).newInstance();
            // With the sender's result state the plugin receiver sees its result code, data,
            // extras and ordered flag; without it, it shares this receiver's own result.
            PendingResult result = resultInfo != null
                    ? new PendingResult(resultInfo.resultCode, resultInfo.resultData, resultInfo.resultExtras,
                            PendingResult.TYPE_UNREGISTERED, resultInfo.ordered, resultInfo.sticky, null,
                            resultInfo.sendingUser, 0)
                    : getPendingResult();
            receiver.setPendingResult(result);
            receiver.onReceive(pluginContext, PluginEnvironment.setClassLoader(oldIntent, loader));
            // A plugin receiver that went async (goAsync) finishes the shared result itself later.
            if (result == getPendingResult() && receiver.getPendingResult() == null) {
                goAsync();
            }
        } catch (Exception e) {
            Log.e(TAG, "onReceive: plugin receiver " + targetInfo.name + " failed", e);
        }
    }

    /**
     * The plugin's Application in this process, or else a context of the plugin package with its
     * code.
     */
    static Context getPluginContext(Context context, String packageName) throws PackageManager.NameNotFoundException {
        Application application = PluginProcessManager.getPluginContext(packageName);
        if (application != null) {
            return application;
        }
        return context.createPackageContext(packageName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
    }
}
