package mirror.android.os;

import mirror.RefClass;
import mirror.RefStaticMethod;

/** Mirror of android.os.Process: the hidden setArgV0 that renames this process. */
public class ProcessRef {
    public static Class<?> Class = RefClass.load(ProcessRef.class, "android.os.Process");
    public static RefStaticMethod<Void> setArgV0;
}
