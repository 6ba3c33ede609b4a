/*
 * Binds the hidden alarm service interface and its Stub through RefClass, so a raw binder can be
 * turned into that interface via asInterface.
 */
package mirror.android.app;

import mirror.RefClass;
import mirror.RefStaticMethod;

/** Mirror of the hidden android.app.IAlarmManager. */
public class IAlarmManager {
    public static Class<?> Class = RefClass.load(IAlarmManager.class, "android.app.IAlarmManager");

    public static class Stub {
        public static Class<?> Class = RefClass.load(Stub.class, "android.app.IAlarmManager$Stub");
        public static RefStaticMethod<Object> asInterface;
    }
}
