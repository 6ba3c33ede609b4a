/*
 * Tests whether a string equals the value of any public static final String constant of
 * Settings.System. The set of values is built by reflection on first use and cached behind a soft
 * reference, so it may be rebuilt after the garbage collector clears it.
 */
package com.selredex.process;

import android.provider.Settings;

import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

public class SettingKeys {

    /**
     * Volatile so the unlocked first read sees a reference that has been fully published.
     */
    private static volatile SoftReference cachedKeys;

    public static boolean isSystemSettingKey(String action) {
        // Fast path without locking; the reference may be null or already cleared.
        Set keys = cachedKeys == null ? null : (Set) cachedKeys.get();
        if (keys == null) {
            synchronized (SettingKeys.class) {
                // Re-read under the lock so one thread builds the set and the others reuse it.
                if (cachedKeys != null) {
                    keys = (Set) cachedKeys.get();
                }
                if (keys == null) {
                    keys = new HashSet();
                    collectSettingKeys(keys);
                    cachedKeys = new SoftReference(keys);
                }
            }
        }
        return keys.contains(action);
    }

    // collects the values of the public static final String constants of Settings.System
    private static void collectSettingKeys(Set keys) {
        try {
            Field[] fields = Settings.System.class.getDeclaredFields();
            if (fields != null) {
                for (Field field : fields) {
                    // The modifier checks keep only public static final String fields, skipping
                    // the class's other declared fields.
                    if ((field.getModifiers() & Modifier.FINAL) != 0 && (field.getModifiers() & Modifier.STATIC) != 0
                            && (field.getModifiers() & Modifier.PUBLIC) != 0 && field.getType() == String.class) {
                        // A null receiver is enough because the field is static.
                        keys.add((String) field.get(null));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}
