package mirror;

import com.selredex.helper.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Fills a mirror class: each static field of a Ref kind (RefObject, RefStaticObject, RefMethod,
 * RefStaticMethod) declared in the mirror is bound to the member of the same name in the real
 * class. A missing class or member leaves a Ref that answers null and does nothing, so a mirror
 * never fails while its class is initialised.
 */
public final class RefClass {

    private static final String TAG = "RefClass";

    private RefClass() {
    }

    /**
     * Binds the Ref fields of mirror to the first of the given class names that can be loaded
     * and returns that class, or null when none exists on this SDK.
     */
    public static Class<?> load(Class<?> mirror, String... realClassNames) {
        Class<?> real = null;
        for (String name : realClassNames) {
            try {
                real = Class.forName(name, false, RefClass.class.getClassLoader());
                break;
            } catch (ClassNotFoundException e) {
                // try the next name
            } catch (LinkageError e) {
                // try the next name
            }
        }
        for (Field field : mirror.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            Class<?> kind = field.getType();
            Object ref;
            if (kind == RefObject.class) {
                ref = new RefObject<Object>(findField(real, field.getName()));
            } else if (kind == RefStaticObject.class) {
                ref = new RefStaticObject<Object>(findField(real, field.getName()));
            } else if (kind == RefMethod.class) {
                ref = new RefMethod<Object>(findMethod(real, field));
            } else if (kind == RefStaticMethod.class) {
                ref = new RefStaticMethod<Object>(findMethod(real, field));
            } else {
                continue;
            }
            try {
                field.setAccessible(true);
                field.set(null, ref);
            } catch (IllegalAccessException e) {
                Log.w(TAG, "cannot bind " + mirror.getName() + "." + field.getName());
            }
        }
        return real;
    }

    /** The field of that name in real or its superclasses, made accessible; null if absent. */
    static Field findField(Class<?> real, String name) {
        for (Class<?> c = real; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (LinkageError e) {
                return null;
            }
        }
        return null;
    }

    /**
     * The method named like the mirror field, in real or its superclasses: the one with the
     * parameter types of the field's MethodParams when given, else the first of that name.
     */
    static java.lang.reflect.Method findMethod(Class<?> real, Field mirrorField) {
        String name = mirrorField.getName();
        MethodParams params = mirrorField.getAnnotation(MethodParams.class);
        for (Class<?> c = real; c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Method found = null;
                if (params != null) {
                    try {
                        found = c.getDeclaredMethod(name, params.value());
                    } catch (NoSuchMethodException e) {
                        // look in the superclass
                    }
                } else {
                    for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                        if (m.getName().equals(name)) {
                            found = m;
                            break;
                        }
                    }
                }
                if (found != null) {
                    found.setAccessible(true);
                    return found;
                }
            } catch (LinkageError e) {
                return null;
            }
        }
        return null;
    }
}
