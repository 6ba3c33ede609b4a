/*
 * Runs on the owner's handler after screen off and force-releases every tracked wake lock acquired
 * more than a minute earlier, through the mirrored releaseWakeLock. It then marks those tokens 0
 * in pendingBinders. Tokens are collected under the map's lock, but the service is called outside
 * it, so the acquire and release hooks are not blocked during those calls.
 */
package com.selredex.double_another.hook.proxy2;

import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import mirror.RefMethod;
import mirror.android.os.IPowerManager;

class WakeLockReleaseTask implements Runnable {
    final IInterface iface;
    final PowerWakeLockHandler owner;

    WakeLockReleaseTask(PowerWakeLockHandler handler, IInterface service) {
        owner = handler;
        iface = service;
    }

    @Override
    public final void run() {
        ArrayList binders = new ArrayList();
        // Example: at now = 200000 the threshold is 140000, so a lock acquired at 130000 is
        // released while one acquired at 150000 waits.
        long thresholdTime = System.currentTimeMillis() - 60000L;
        synchronized (owner.pendingBinders) {
            Iterator iter = owner.pendingBinders.entrySet().iterator();
            Map.Entry entry;
            while (iter.hasNext()) {
                entry = (Map.Entry) iter.next();
                long entryTime = ((Long) entry.getValue()).longValue();
                if (entryTime != 0L && (Long)entry.getValue() < thresholdTime)
                    binders.add(entry.getKey());
            }
        }
        IBinder binder;
        int flags = 0;
        for (Iterator iterator = binders.iterator(); iterator.hasNext(); ) {
            binder = (IBinder) iterator.next();
            RefMethod method = IPowerManager.releaseWakeLock;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                flags = 32;
            method.invoke(iface, new Object[]{binder, Integer.valueOf(flags)});
        }
        // Marked 0 only after the calls, so a release hook arriving in between still finds the old
        // time and forwards its own release.
        synchronized (owner.pendingBinders) {
            for (Iterator iterator = binders.iterator(); iterator.hasNext(); ) {
                binder = (IBinder) iterator.next();
                owner.pendingBinders.put(binder, Long.valueOf(0L));
            }
        }
        // Removes any other pending posting, then repeats every minute while the screen stays off,
        // so locks acquired in that time are caught on a later run.
        owner.handler.removeCallbacks(owner.releaseTask);
        if (!owner.screenOn)
            owner.handler.postDelayed(owner.releaseTask, 60000L);
    }
}
