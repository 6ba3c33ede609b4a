/*
 * Hooks a content provider interface so that its data calls have a string or null first argument
 * swapped for the hook context's package name before they go on, while asBinder returns the
 * provider's real binder. Each method name gets its own ProviderCallHandler instance. call is
 * registered only from API 18 (JELLY_BEAN_MR2). Subclasses can call super.installHandlers and then
 * replace individual entries by name.
 */
package com.selredex.double_another.hook.proxy2;

import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;

import com.selredex.double_another.hook.MethodHook;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ContentProviderHandler extends BinderHookHandler {
    /**
     * Set after super's constructor has already run installHandlers; ProviderAsBinderHandler reads
     * it only at call time, when it is assigned.
     */
    private IBinder binder;

    public ContentProviderHandler(Context context, IInterface service) {
        super(context, service);
        binder = service.asBinder();
    }

    @Override
    protected boolean shouldHook() {
        return true;
    }

    @Override
    protected void installHandlers() {
        handlers.put("query", new ProviderCallHandler(context));
        handlers.put("getType", new ProviderCallHandler(context));
        handlers.put("insert", new ProviderCallHandler(context));
        handlers.put("bulkInsert", new ProviderCallHandler(context));
        handlers.put("delete", new ProviderCallHandler(context));
        handlers.put("update", new ProviderCallHandler(context));
        handlers.put("openFile", new ProviderCallHandler(context));
        handlers.put("openAssetFile", new ProviderCallHandler(context));
        handlers.put("applyBatch", new ProviderCallHandler(context));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            handlers.put("call", new ProviderCallHandler(context));
        }
        handlers.put("createCancellationSignal", new ProviderCallHandler(context));
        handlers.put("canonicalize", new ProviderCallHandler(context));
        handlers.put("uncanonicalize", new ProviderCallHandler(context));
        handlers.put("getStreamTypes", new ProviderCallHandler(context));
        handlers.put("openTypedAssetFile", new ProviderCallHandler(context));
        handlers.put("asBinder", new ProviderAsBinderHandler(context));
    }

    private class ProviderCallHandler extends MethodHook {
        public ProviderCallHandler(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            // modify args
            if (args != null && args.length > 0 && (args[0] == null || args[0] instanceof String))
                args[0] = hookContext.getPackageName();
            // The rewrite is done in place on the args array, so the base hook sees the edited
            // first argument.
            return super.beforeInvoke(receiver, method, args);
        }
    }

    final class ProviderAsBinderHandler extends MethodHook {
        public ProviderAsBinderHandler(Context context) {
            super(context);
        }

        @Override
        protected final boolean beforeInvoke(Object receiver, Method method, Object[] args) {
            // Returns the unwrapped binder, not a BinderWrapper, for asBinder on the proxy.
            setResult(binder);
            return true;
        }
    }
}
