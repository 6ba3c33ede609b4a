package com.selredex.double_another.util;

import java.lang.reflect.Field;

public final class ReflectUtil {

    private ReflectUtil() {
    }

    /**
     * The value of the named field of target, declared in its class or a superclass, whatever
     * its access; null when no such field exists.
     */
    public static Object getField(Object target, String name) throws IllegalAccessException {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }
}
