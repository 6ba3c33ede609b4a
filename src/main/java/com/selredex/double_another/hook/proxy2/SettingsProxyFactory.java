/*
 * Supplies CachedProxyFactory.getOrCreate with a SettingsProviderHandler behind a dynamic proxy
 * implementing only IContentProvider, so one proxy is reused while the same provider interface is
 * passed.
 */
package com.selredex.double_another.hook.proxy2;

import android.content.Context;
import android.os.IInterface;

import java.lang.reflect.Proxy;

import mirror.android.content.IContentProvider;

final class SettingsProxyFactory extends ServiceHooks.CachedProxyFactory {
    @Override
    public IInterface create(Context context, IInterface binder) {
        SettingsProviderHandler handler = new SettingsProviderHandler(context, binder);
        return (IInterface) Proxy.newProxyInstance(binder.getClass().getClassLoader(),
                new Class[]{IContentProvider.Class}, handler);
    }
}
