/*
 * Binds the hidden power service interface and its Stub; each Ref stays inert and answers null
 * when this SDK lacks the class or the member.
 */
package mirror.android.os;

import mirror.RefClass;
import mirror.RefMethod;
import mirror.RefStaticMethod;

/** Mirror of the hidden android.os.IPowerManager. */
public class IPowerManager {
    public static Class<?> Class = RefClass.load(IPowerManager.class, "android.os.IPowerManager");
    public static RefMethod<Void> releaseWakeLock;

    public static class Stub {
        public static Class<?> Class = RefClass.load(Stub.class, "android.os.IPowerManager$Stub");
        public static RefStaticMethod<Object> asInterface;
    }
}
