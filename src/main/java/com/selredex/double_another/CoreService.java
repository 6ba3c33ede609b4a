/*
 * Runs a foreground service that owns a single PackageSetting object, which it creates and starts
 * in onCreate, hands out as the binder to every binding client, and shuts down in onDestroy.
 * onCreate promotes the service to the foreground before creating that object, so the ongoing
 * notification is posted first.
 */
package com.selredex.double_another;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.selredex.double_another.plugin.PackageSetting;
import com.selredex.helper.Log;

public class CoreService extends Service {
    private static final String logTag = CoreService.class.getSimpleName();

    /**
     * Assigned in onCreate and returned unchanged by onBind, so clients bound at any time share
     * this one instance.
     */
    private PackageSetting pluginManager;

    @Override
    public void onCreate() {
        super.onCreate();
        promoteToForeground();

        pluginManager = new PackageSetting(this);
        pluginManager.onCreate();
    }

    /**
     * A failure anywhere in here is printed and swallowed, so onCreate still goes on to create and
     * start the plugin manager even if the service stays in the background.
     */
    private void promoteToForeground() {
        try {
            Notification notification = new Notification();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8.1 the system crashes an app whose foreground notification has no
                // channel.
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                        new NotificationChannel(logTag, getString(R.string.service_name_plugin_manager_service),
                                NotificationManager.IMPORTANCE_MIN));
                notification = new Notification.Builder(this, logTag).build();
            }
            // These two flags keep the user from clearing the notification while the service runs.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            // Id 0 is refused; untagged plugin notifications take the ids counting up from 1.
            startForeground(Integer.MAX_VALUE, notification);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Wrapped so that an exception from the plugin manager's teardown cannot stop
            // super.onDestroy from running.
            pluginManager.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return pluginManager;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // 服务进程被干掉之后，被START_STICKY重拉起
            Log.e(logTag, "CoreService Restarted by System.");
        }
        // The null-intent branch only logs, so the restart policy returned here is whatever the
        // base Service class returns.
        return super.onStartCommand(intent, flags, startId);
    }

}
