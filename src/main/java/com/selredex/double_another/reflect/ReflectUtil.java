package com.selredex.double_another.reflect;

import java.lang.reflect.Field;

public final class ReflectUtil {

    private ReflectUtil() {
    }

    /** The value of the named static field of cls or a superclass, whatever its access. */
    public static Object getStaticValue(Class<?> cls, String name)
            throws NoSuchFieldException, IllegalAccessException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(null);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(cls.getName() + "." + name);
    }
}
