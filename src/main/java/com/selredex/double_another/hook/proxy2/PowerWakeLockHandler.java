/*
 * Intercepts power service calls to rewrite wake-lock arguments. Only in processes whose name is
 * in the Google package set, it also tracks wake-lock tokens so they can be forced off while the
 * screen is off. acquireWakeLock records each token with its acquire time in pendingBinders, and
 * releaseWakeLock marks it 0. A screen-off broadcast schedules WakeLockReleaseTask for one minute
 * later, and screen-on cancels it. The task and the release hook both lock pendingBinders, and a
 * stored 0 means released, so a release for a token the task already freed is not sent again.
 */
package com.selredex.double_another.hook.proxy2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.WorkSource;

import com.selredex.double_another.client.DockerProcess;
import com.selredex.double_another.hook.MethodHook;
import com.selredex.process.PackageSets;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

public final class PowerWakeLockHandler extends BinderHookHandler {
    /**
     * Set in the instance initializer, which runs after super() returns but before the constructor
     * body. When false, handler, pendingBinders, releaseTask and receiver stay null, and every
     * hook checks this flag before touching them.
     */
    private final boolean enabled;
    private final IBinder binder;
    Handler handler;
    /**
     * Maps a wake-lock token binder to its acquire time in milliseconds, or to 0 once released.
     * Weak keys let entries for tokens no longer referenced drop out. Every access is synchronized
     * on the map itself.
     */
    WeakHashMap pendingBinders;
    Runnable releaseTask;
    /**
     * Read by WakeLockReleaseTask to decide whether to post itself again.
     */
    boolean screenOn;
    private BroadcastReceiver receiver;

    {
        enabled = PackageSets.googlePackages.contains(DockerProcess.getProcessName());
    }

    protected PowerWakeLockHandler(Context context, IInterface service) {
        super(context, service);
        binder = service.asBinder();
        if (enabled) {
            screenOn = true;
            // The release task runs on the main looper, which is also where broadcasts registered
            // without a handler are delivered, so screenOn is read and written on one thread.
            handler = new Handler(Looper.getMainLooper());
            pendingBinders = new WeakHashMap();
            releaseTask = new WakeLockReleaseTask(this, service);

            receiver = new ScreenStateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            context.registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    protected final void installHandlers() {
        handlers.put("asBinder", new PowerAsBinderHandler(context));
        handlers.put("acquireWakeLock", new AcquireWakeLockHandler(context));
        handlers.put("updateWakeLockWorkSource", new UpdateWorkSourceHandler(context));
        handlers.put("releaseWakeLock", new ReleaseWakeLockHandler(context));
    }

    @Override
    protected final boolean shouldHook() {
        return true;
    }

    private void onScreenOff() {
        screenOn = false;
        // 60000 ms is one minute; when the task runs, it releases locks acquired more than a
        // minute earlier.
        handler.postDelayed(releaseTask, 60000L);
    }

    private void onScreenOn() {
        screenOn = true;
        // Only cancels a pending run; tokens an earlier run released stay marked 0.
        handler.removeCallbacks(releaseTask);
    }

    final class PowerAsBinderHandler extends MethodHook {
        public PowerAsBinderHandler(Context context) {
            super(context);
        }

        @Override
        protected final boolean beforeInvoke(Object receiver, Method method, Object[] args) {
            setResult(binder);
            return true;
        }
    }

    final class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
                onScreenOff();
            else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
                onScreenOn();
        }
    }

    final class AcquireWakeLockHandler extends MethodHook {
        public AcquireWakeLockHandler(Context context) {
            super(context);
        }

        @Override
        protected final boolean beforeInvoke(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            // From API 19, index 3 is replaced with the package name when it holds a string or
            // null; arrays of four or fewer elements are left as they are.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && args != null && args.length > 3 && (args[3] == null || args[3] instanceof String))
                args[3] = hookContext.getPackageName();
            int index = indexOfInstance(args, WorkSource.class, 0);
            if (index >= 0)
                args[index] = null;
            // index is reused for the first IBinder argument, the lock token. Storing the current
            // time restarts its age even if it was marked 0 earlier.
            if (enabled && (index = indexOfInstance(args, IBinder.class, 0)) >= 0)
                synchronized (pendingBinders) {
                    pendingBinders.put(args[index], Long.valueOf(System.currentTimeMillis()));
                }
            return super.beforeInvoke(receiver, method, args);
        }
    }

    final class UpdateWorkSourceHandler extends MethodHook {
        public UpdateWorkSourceHandler(Context context) {
            super(context);
        }

        @Override
        protected final boolean beforeInvoke(Object receiver, Method method, Object[] args) {
            // Clears the first WorkSource argument to null and leaves the other arguments
            // unchanged.
            int index = indexOfInstance(args, WorkSource.class, 0);
            if (index >= 0)
                args[index] = null;
            return false;
        }
    }

    final class ReleaseWakeLockHandler extends MethodHook {
        public ReleaseWakeLockHandler(Context context) {
            super(context);
        }

        @Override
        protected final boolean beforeInvoke(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            if (enabled) {
                int index = indexOfInstance(args, IBinder.class, 0);
                if (index >= 0)
                    synchronized (pendingBinders) {
                        IBinder binder = (IBinder) args[index];
                        Long pending = (Long) pendingBinders.get(binder);
                        // A token never seen, or still holding an acquire time, is marked 0 and
                        // the release goes on. One already at 0 is answered with null without
                        // calling the service. Example: acquire at t, screen off, the task runs
                        // after t+60 s and stores 0, so a later release from the app is absorbed.
                        if (pending == null || pending.longValue() != 0L) {
                            pendingBinders.put(args[index], Long.valueOf(0L));
                        } else {
                            // already released by the background task
                            setResult(null);
                            return true;
                        }
                    }
            }
            return super.beforeInvoke(receiver, method, args);
        }
    }
}
