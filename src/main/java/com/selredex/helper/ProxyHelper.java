/*
 * Creates dynamic proxies and tells whether a throwable fits a method's signature. Runtime
 * exceptions always fit, as do instances of the method's declared exception types and one special
 * socket case.
 */
package com.selredex.helper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.SocketException;

/**
 * 辅助Proxy实例的创建
 */
public class ProxyHelper {

    public static Object newProxy(ClassLoader classLoader, Class[] classes,
            InvocationHandler invocationHandler) {
        return Proxy.newProxyInstance(classLoader, classes, invocationHandler);
    }

    /**
     * 判断异常是否为运行时异常或方法声明可抛出的异常
     */
    @SuppressWarnings("rawtypes")
    public static boolean isDeclaredException(Method method, Throwable throwable) {
        // Checked before the null tests, so a RuntimeException gives true even when method is
        // null.
        if (throwable instanceof RuntimeException) {
            return true;
        }
        if (method != null && throwable != null) {
            Class[] exp = method.getExceptionTypes();
            if (exp != null || exp.length > 0) {
                // 处理一个libcore套壳socket的问题, 目前只考虑记录accept,sendto两个接口
                try {
                    boolean isAcceptOrSendto = false;
                    String methodName = method.getName();
                    // A SocketException from accept or sendto counts as declared when the
                    // declaring class name contains "libcore", even if the method lists no such
                    // exception.
                    if ("accept".equals(methodName) || "sendto".equals(methodName)) {
                        isAcceptOrSendto = true;
                    }
                    if (throwable instanceof SocketException && isAcceptOrSendto) {
                        if (method.getDeclaringClass().getName().indexOf("libcore") >= 0) {
                            return true;
                        }
                    }
                } catch (Throwable e) {
                }

                boolean allow = false;
                for (Class ex : exp) {
                    // For example, a FileNotFoundException matches a method declaring IOException,
                    // because isInstance accepts subclasses.
                    if (ex.isInstance(throwable)
                            || ex.isAssignableFrom(throwable.getClass())) {
                        allow = true;
                        break;
                    }
                }
                return allow;
            }
        }
        return false;
    }
}
