package com.selredex.helper.compat;

import java.lang.reflect.Method;

/** Reads a system property through the hidden android.os.SystemProperties. */
public final class SystemPropertiesCompat {

    private static Method sGet;

    private SystemPropertiesCompat() {
    }

    /** Returns def when the property is unset or cannot be read. */
    public static String get(String key, String def) {
        try {
            if (sGet == null) {
                sGet = Class.forName("android.os.SystemProperties")
                        .getMethod("get", String.class, String.class);
            }
            return (String) sGet.invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }
}
