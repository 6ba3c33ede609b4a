package com.selredex.double_another.hook;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;

import com.selredex.double_another.hook.handle.AccountManagerHook;
import com.selredex.double_another.hook.handle.UserManagerHookHandle;
import com.selredex.double_another.hook.proxy2.BinderHookHandler;
import com.selredex.double_another.hook.proxy2.ServiceHooks;
import com.selredex.helper.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Hook of one system service in this process. registerHandlers fills handlers (method name to
 * MethodHookHandle); install puts a proxy in place of the service so that each named method goes
 * to its handle and every other method to the real service. The handles, nested in the
 * subclasses, extend BaseHook.MethodHookHandle.
 */
public abstract class BaseHook {
    private static final String TAG = BaseHook.class.getSimpleName();

    protected Context context;
    protected Map handlers = new HashMap();

    public BaseHook(Context context) {
        this.context = context;
    }

    protected abstract void registerHandlers();

    /**
     * Installs the user manager and account manager hooks of a plugin process.
     */
    public static void installAll(Context context) {
        new UserManagerHookHandle(context).install(Context.USER_SERVICE, "android.os.IUserManager");
        new AccountManagerHook(context).install(Context.ACCOUNT_SERVICE, "android.accounts.IAccountManager");
    }

    /**
     * Wraps the binder of serviceName in ServiceManager's cache so that its local interface is the
     * proxy (ServiceHooks.hookService), and puts the proxy into the manager that
     * getSystemService(serviceName) returns. Returns null and changes nothing when the service is
     * absent or already wrapped.
     */
    public IInterface install(String serviceName, String interfaceName) {
        try {
            final Method asInterface = Class.forName(interfaceName + "$Stub").getMethod("asInterface", IBinder.class);
            IInterface proxy = ServiceHooks.hookService(context, serviceName, Class.forName(interfaceName),
                    new ServiceHooks.HandlerFactory() {
                        @Override
                        public BinderHookHandler createHandler(Context context, IBinder binder) {
                            registerHandlers();
                            try {
                                return new ServiceHandler((IInterface) asInterface.invoke(null, binder));
                            } catch (ReflectiveOperationException e) {
                                throw new IllegalStateException(e);
                            }
                        }
                    });
            if (proxy == null)
                return null;
            Object manager = context.getSystemService(serviceName);
            if (manager != null) {
                Field field = manager.getClass().getDeclaredField("mService");
                field.setAccessible(true);
                field.set(manager, proxy);
            }
            Log.i(TAG, "hooked " + serviceName);
            return proxy;
        } catch (ReflectiveOperationException | IllegalStateException e) {
            Log.e(TAG, "hook " + serviceName + " failed", e);
            return null;
        }
    }

    /**
     * Dispatches the proxy's calls: a method with a registered handle goes to it, any other to the
     * real service.
     */
    private final class ServiceHandler extends BinderHookHandler {
        ServiceHandler(IInterface service) {
            super(BaseHook.this.context, service);
        }

        @Override
        protected boolean shouldHook() {
            return true;
        }

        @Override
        protected void installHandlers() {
            handlers.putAll(BaseHook.this.handlers);
        }
    }

    /**
     * Handle of one method of the hooked service. A handle overrides either
     * beforeInvoke/afterInvoke or interceptCall/dispatchCall: beforeInvoke hands on to
     * interceptCall and afterInvoke to dispatchCall.
     */
    public static class MethodHookHandle extends MethodHook {

        public MethodHookHandle(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            return interceptCall(receiver, method, args);
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException,
                NoSuchMethodException, InvocationTargetException {
            dispatchCall(receiver, method, args, result);
        }

        /**
         * Returns true when the handle answers the call itself, so the real method is not called.
         */
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            return false;
        }

        /**
         * result is the call's result as it stands once the real method has run or been skipped.
         */
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException,
                NoSuchMethodException, InvocationTargetException {
        }
    }
}
