/*
 * Gives reflective access to the static name-value cache of each Settings table and to the
 * provider field inside such a cache. A caller reads a table's cache through its RefStaticObject
 * and then passes it as the receiver to NameValueCacheRef.mContentProvider. Each nested class
 * loads its own real class, so one absent class leaves only its own Refs inert.
 */
package ref.android.provider;

import mirror.RefClass;
import mirror.RefObject;
import mirror.RefStaticObject;

/** Mirror of android.provider.Settings: the value caches of its tables. */
public class SettingsRef {

    public static class SystemRef {
        public static Class<?> Class = RefClass.load(SystemRef.class, "android.provider.Settings$System");
        public static RefStaticObject<Object> sNameValueCache;
    }

    public static class SecureRef {
        public static Class<?> Class = RefClass.load(SecureRef.class, "android.provider.Settings$Secure");
        public static RefStaticObject<Object> sNameValueCache;
    }

    public static class GlobalRef {
        public static Class<?> Class = RefClass.load(GlobalRef.class, "android.provider.Settings$Global");
        public static RefStaticObject<Object> sNameValueCache;
    }

    /** Settings.NameValueCache, which kept the provider it asks in mContentProvider. */
    public static class NameValueCacheRef {
        public static Class<?> Class = RefClass.load(NameValueCacheRef.class, "android.provider.Settings$NameValueCache");
        /**
         * Use with a cache read from one of the sNameValueCache fields above; a null receiver
         * makes get answer null.
         */
        public static RefObject<Object> mContentProvider;
    }
}
