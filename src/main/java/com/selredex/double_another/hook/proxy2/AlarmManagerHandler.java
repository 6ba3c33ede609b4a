/*
 * Wraps the alarm service so that calls reach it through BinderHookHandler's proxy dispatch, with
 * two methods intercepted by name. asBinder is answered with the binder captured at construction.
 * For set, a string or null first argument is replaced by the hook context's package name, and the
 * first WorkSource argument is cleared to null.
 */
package com.selredex.double_another.hook.proxy2;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.WorkSource;

import com.selredex.double_another.hook.MethodHook;

import java.lang.reflect.Method;

public final class AlarmManagerHandler extends BinderHookHandler {
    /**
     * Assigned after super's constructor returns. installHandlers runs inside that constructor,
     * before this field is set, so AsBinderHandler reads it only when a call arrives.
     */
    private IBinder binder;

    protected AlarmManagerHandler(Context context, IInterface service) {
        super(context, service);
        binder = service.asBinder();
    }

    @Override
    protected final void installHandlers() {
        handlers.put("asBinder", new AsBinderHandler(context));
        handlers.put("set", new SetWorkSourceHandler(context));
    }

    @Override
    protected final boolean shouldHook() {
        return true;
    }

    final class AsBinderHandler extends MethodHook {
        public AsBinderHandler(Context context) {
            super(context);
        }

        @Override
        protected final boolean beforeInvoke(Object receiver, Method method, Object[] args) {
            setResult(binder);
            return true;
        }
    }
    final class SetWorkSourceHandler extends MethodHook {
        private SetWorkSourceHandler(Context context) {
            super(context);
        }

        @Override
        protected final boolean beforeInvoke(Object receiver, Method method, Object[] args) {
            if (args != null && args.length > 0 && (args[0] == null || args[0] instanceof String))
                args[0] = hookContext.getPackageName();
            int index = indexOfInstance(args, WorkSource.class, 0);
            if (index >= 0)
                args[index] = null;
            return false;
        }
    }
}
