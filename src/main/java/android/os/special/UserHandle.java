package android.os.special;

import com.selredex.double_another.core.PluginProcessManager;

/**
 * A virtual user. A virtual uid is userId * PER_USER_RANGE + appId, as in Android.
 */
public class UserHandle {
    public static final int PER_USER_RANGE = 100000;

    private final int mHandle;

    public UserHandle(int handle) {
        mHandle = handle;
    }

    public static int getUserId(int uid) {
        return uid / PER_USER_RANGE;
    }

    /**
     * The virtual user of this process, taken from its virtual uid.
     */
    public static int myUserId() {
        return getUserId(PluginProcessManager.getCurrentVUid());
    }

    public int getIdentifier() {
        return mHandle;
    }
}
