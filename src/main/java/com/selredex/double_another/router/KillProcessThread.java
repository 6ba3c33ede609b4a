package com.selredex.double_another.router;

import android.os.IBinder;
import android.os.RemoteException;

import com.selredex.double_another.client.IDockerClient;
import com.selredex.helper.Log;

import java.util.List;

/**
 * Asks the client of each given process to kill its process. A process whose client cannot be
 * reached any more is cleaned up in the router at once, as its death would.
 */
class KillProcessThread extends Thread {
    private static final String TAG = KillProcessThread.class.getSimpleName();

    private final ActivityRouter router;
    private final List processes;

    KillProcessThread(ActivityRouter router, List processes) {
        super("kill-process");
        this.router = router;
        this.processes = processes;
    }

    @Override
    public void run() {
        for (Object item : processes) {
            ProcessRegistry.ProcessRecord record = (ProcessRegistry.ProcessRecord) item;
            IBinder binder = record.getBinder();
            if (binder == null) {
                continue;
            }
            try {
                IDockerClient.Stub.asInterface(binder).killProcess();
                Log.i(TAG, "killProcess sent to pid %d (%s)", record.getPid(), record.processName);
            } catch (RemoteException e) {
                Log.w(TAG, "killProcess failed for pid " + record.getPid() + ": " + e);
                router.onPidDied(record.getPid(), record.getUid());
            }
        }
    }
}
