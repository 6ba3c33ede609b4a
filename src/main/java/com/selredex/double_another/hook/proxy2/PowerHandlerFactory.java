/*
 * Turns the raw power binder into its interface through the mirrored Stub.asInterface and wraps it
 * in a PowerWakeLockHandler for ServiceHooks.hookService.
 */
package com.selredex.double_another.hook.proxy2;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;

import mirror.android.os.IPowerManager;

final class PowerHandlerFactory implements ServiceHooks.HandlerFactory {
    @Override
    public BinderHookHandler createHandler(Context context, IBinder binder) {
        return new PowerWakeLockHandler(context, (IInterface) IPowerManager.Stub.asInterface.invoke(binder));
    }
}
