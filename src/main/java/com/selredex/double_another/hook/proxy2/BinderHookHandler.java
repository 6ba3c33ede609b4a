/*
 * Routes each method call on a dynamic proxy either to the wrapped service or to a MethodHook
 * chosen by the method's simple name. Subclasses fill the handlers map in installHandlers, which
 * the constructor calls only when shouldHook returns true. Because that call happens inside this
 * constructor, fields that subclasses assign in their own constructors are not yet set at that
 * point. BinderWrapper pairs the real binder with the proxy, so queryLocalInterface hands out the
 * proxy while every other IBinder call goes to the real binder.
 */
package com.selredex.double_another.hook.proxy2;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.selredex.double_another.hook.MethodHook;

import java.io.FileDescriptor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public abstract class BinderHookHandler implements InvocationHandler {
    protected Context context;
    private IInterface service;

    /**
     * Keyed by method name only, so all overloads of a name share one hook, and a later put for
     * the same name replaces the earlier one.
     */
    protected Map handlers;

    {
        // Instance initializers run before the constructor body, so the map already exists when
        // the constructor calls installHandlers.
        handlers = new HashMap();
    }

    protected BinderHookHandler(Context context, IInterface service) {
        this.context = context;
        this.service = service;

        if (shouldHook())
            installHandlers();
    }

    protected MethodHook findHandler(Method method) {
        return (MethodHook) handlers.get(method.getName());
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            MethodHook handler = findHandler(method);
            // With no hook registered for the name, the call goes straight to the wrapped service
            // with the original arguments.
            if (null == handler) return method.invoke(service, args);
            return handler.invoke(service, method, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    /**
     * Returns the first index at or after startIndex whose element is an instance of cls, or -1
     * for a null array or no match; null elements never match, since isInstance(null) is false.
     * Example: for {"pkg", workSource, null} with WorkSource.class from 0, it returns 1.
     */
    protected static int indexOfInstance(Object[] array, Class cls, int startIndex) {
        if (array == null) return -1;
        for (int i = startIndex; i < array.length; i++)
            if (cls.isInstance(array[i]))
                return i;
        return -1;
    }

    protected abstract boolean shouldHook();

    protected abstract void installHandlers();

    public static class BinderWrapper implements IBinder {
        private IBinder binder;
        private IInterface iface;

        public BinderWrapper(IBinder base, IInterface iface) {
            binder = base;
            this.iface = iface;
        }

        @Override
        public final String getInterfaceDescriptor() throws RemoteException {
            return binder.getInterfaceDescriptor();
        }

        @Override
        public final boolean pingBinder() {
            return binder.pingBinder();
        }

        @Override
        public final boolean isBinderAlive() {
            return binder.isBinderAlive();
        }

        @Override
        public final IInterface queryLocalInterface(String descriptor) {
            // Ignores the descriptor and always returns the proxy, so an asInterface lookup on
            // this binder within the process gets the hooked interface rather than a new stub
            // proxy.
            return iface;
        }

        @Override
        public final void dump(FileDescriptor fd, String[] args) throws RemoteException {
            binder.dump(fd, args);
        }

        @Override
        public final void dumpAsync(FileDescriptor fd, String[] args) throws RemoteException {
            binder.dumpAsync(fd, args);
        }

        @Override
        public final void shellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err, String[] args,
                android.os.ShellCallback callback, android.os.ResultReceiver result) throws RemoteException {
            binder.shellCommand(in, out, err, args, callback, result);
        }

        @Override
        public final boolean transact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return binder.transact(code, data, reply, flags);
        }

        @Override
        public final void linkToDeath(DeathRecipient recipient, int flags) throws RemoteException {
            binder.linkToDeath(recipient, flags);
        }

        @Override
        public final boolean unlinkToDeath(DeathRecipient recipient, int flags) {
            return binder.unlinkToDeath(recipient, flags);
        }
    }
}
