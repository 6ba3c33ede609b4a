package mirror.android.os;

import mirror.RefClass;
import mirror.RefObject;

/** Mirror of android.os.PowerManager: the IPowerManager it calls. */
public class PowerManager {
    public static Class<?> Class = RefClass.load(PowerManager.class, "android.os.PowerManager");
    public static RefObject<Object> mService;
}
