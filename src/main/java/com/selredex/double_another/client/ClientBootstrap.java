package com.selredex.double_another.client;

import com.selredex.double_another.router.ActivityRouter;

/**
 * Prepares a plugin (virtual) process once its DockerProcess is initialised, before the service
 * hooks and the provider fix-up run.
 */
public final class ClientBootstrap {
    private ClientBootstrap() {
    }

    /**
     * Creates the client PackageFilter, which HookManager.fixProviders asks right after, and binds
     * the client-side activity lookups of ActivityRouter to this process.
     */
    public static void prepare() {
        PackageFilter.createInstance();
        ActivityRouter.prepare();
    }
}
