package com.selredex.double_another.hook;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Hook of one service method. invoke runs beforeInvoke; when it returns false the real method
 * runs on the receiver and its return value becomes the result. afterInvoke runs in both cases.
 * The caller gets the result, which setResult replaces.
 */
public class MethodHook {
    protected Context hookContext;

    /**
     * One hook instance serves every thread that calls its method, so the result is kept per
     * thread.
     */
    private final ThreadLocal<Object> result = new ThreadLocal<Object>();

    public MethodHook(Context context) {
        hookContext = context;
    }

    public Object invoke(Object receiver, Method method, Object[] args)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException {
        result.set(null);
        try {
            if (!beforeInvoke(receiver, method, args))
                result.set(method.invoke(receiver, args));
            afterInvoke(receiver, method, args, result.get());
            return result.get();
        } finally {
            result.remove();
        }
    }

    /**
     * Returns true when the hook has answered the call itself, so the real method is not called.
     */
    protected boolean beforeInvoke(Object receiver, Method method, Object[] args)
            throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return false;
    }

    /**
     * result is the current result: the real method's return value, or what beforeInvoke set.
     */
    protected void afterInvoke(Object receiver, Method method, Object[] args, Object result)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException {
    }

    public void setResult(Object value) {
        result.set(value);
    }
}
