/*
 * Installs the proxies. For a named system service, it looks up the binder, builds a handler from
 * a HandlerFactory and wraps it in a dynamic proxy for the service interface. It then stores a
 * BinderWrapper in ServiceManager's cache so later lookups of that name get the proxy through
 * queryLocalInterface. The power proxy is also written into the PowerManager instance's mService
 * field. The settings provider is only registered by name; getHookedService wraps provider
 * interfaces on demand and uses a plain ContentProviderHandler for null or unregistered names.
 */
package com.selredex.double_another.hook.proxy2;

import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.util.SparseArray;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import mirror.android.app.IAlarmManager;
import mirror.android.content.IContentProvider;
import mirror.android.os.IPowerManager;
import mirror.android.os.PowerManager;
import mirror.android.os.ServiceManager;

public class ServiceHooks {
    // service name -> proxy factory
    private static final Map factories = new HashMap();

    public static void installAll(Context context) {
            hookPowerManager(context);
        // The alarm hook is installed only from API 19 (KITKAT).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            hookService(context, "alarm", IAlarmManager.Class, new AlarmHandlerFactory());
        }
        registerHook("settings", new SettingsProxyFactory());
    }

    private static void hookPowerManager(Context context) {
        IInterface proxy = hookService(context, "power", IPowerManager.Class, new PowerHandlerFactory());
        // hookService returns null when the service is absent or already wrapped, so the field is
        // set only on a successful hook.
        if (proxy != null)
            PowerManager.mService.set(context.getSystemService(Context.POWER_SERVICE), proxy);
    }

    public static IInterface hookService(Context context, String serviceName, Class cls, HandlerFactory factory) {
        IBinder binder = ServiceManager.checkService.invoke(serviceName);
        Object proxy;

        // A BinderWrapper here means this name was already hooked; returning null keeps a proxy
        // from being wrapped a second time.
        if (binder == null || binder instanceof BinderHookHandler.BinderWrapper)
            return null;

        BinderHookHandler handler = factory.createHandler(context, binder);
        // The proxy implements only cls and is defined in the binder class's loader.
        proxy = Proxy.newProxyInstance(binder.getClass().getClassLoader(),
                new Class[]{cls}, handler);

        ((Map) ServiceManager.sCache.get())
                .put(serviceName, new BinderHookHandler.BinderWrapper(binder, (IInterface)proxy));
        return (IInterface) proxy;
    }

    private static void registerHook(String name, CachedProxyFactory factory) {
        factories.put(name, factory);
    }

    public static IInterface getHookedService(Context context, String name, IInterface binder) {
        CachedProxyFactory factory;
        BinderHookHandler handler;

        // For a null name or a name with no factory, a new ContentProviderHandler proxy
        // implementing IContentProvider and IInterface is built on every call, with no caching.
        if (name == null || (factory = (CachedProxyFactory) factories.get(name)) == null) {
            handler = new ContentProviderHandler(context, binder);
            return (IInterface) Proxy.newProxyInstance(binder.getClass().getClassLoader(),
                    new Class[]{IContentProvider.Class, IInterface.class}, handler);
        } else {
            return factory.getOrCreate(context, binder);
        }
    }

    public static interface HandlerFactory {
        BinderHookHandler createHandler(Context context, IBinder original);
    }

    abstract static class CachedProxyFactory {
        /**
         * Shared by all factories, keyed by each factory's id, and holds that factory's latest
         * proxy.
         */
        private static final SparseArray cache;
        /**
         * Starting at -1 gives the first factory id 0; allocateId is synchronized, so concurrent
         * constructions get distinct ids.
         */
        private static volatile int nextId;
        private final int id;

        /**
         * The interface the cached proxy wraps, compared by reference.
         */
        private IInterface iface;

        static {
            nextId = -1;
            cache = new SparseArray(10);
        }

        CachedProxyFactory() {
            id = allocateId();
        }

        static synchronized int allocateId() {
            nextId++;
            return nextId;
        }

        public abstract IInterface create(Context context, IInterface binder);

        public final IInterface getOrCreate(Context context, IInterface binder) {
            IInterface proxy;
            synchronized (cache) {
                proxy = (IInterface)cache.get(id);
                // A new proxy is built when none is cached or the given interface is a different
                // object from the last one. Example: two calls with the same provider object share
                // one proxy, and a new provider object replaces it.
                if (proxy == null || binder != iface) {
                    this.iface = binder;
                    proxy = create(context, iface);
                    cache.put(id, proxy);
                }
            }
            return proxy;
        }
    }

    final static class AlarmHandlerFactory implements HandlerFactory {
        @Override
        public final BinderHookHandler createHandler(Context context, IBinder binder) {
            return new AlarmManagerHandler(context, (IInterface) IAlarmManager.Stub.asInterface.invoke(binder));
        }
    }
}
