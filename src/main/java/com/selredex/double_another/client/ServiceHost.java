package com.selredex.double_another.client;

import android.app.Service;
import android.os.Binder;

/**
 * Plugin services that run inside a stub process.
 */
public final class ServiceHost {
    private ServiceHost() {
    }

    /**
     * One plugin service instance. It is also the token its Service is attached with
     * (HookManager.createService), so it is a Binder.
     */
    public static class ServiceRecord extends Binder {
        public Service service;
    }
}
