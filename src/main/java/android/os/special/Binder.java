/*
 * Answers caller-identity queries for the current binder call: the pid comes straight from
 * android.os.Binder, the uid is looked up from that pid through PluginManager.getVirtualUid, and
 * the user handle is built from that uid.
 */
package android.os.special;

import com.selredex.double_another.plugin.PluginManager;
import com.selredex.helper.Log;

public class Binder {
    public static final int getCallingUid() {
        int callingPid = android.os.Binder.getCallingPid();
        // A pid of 0 is logged and yields -1 without any lookup.
        if (callingPid == 0) {
            Log.e("VBinder", "calling pid=0");
            return -1;
        }
        return PluginManager.getInstance().getVirtualUid(null, callingPid);
    }

    public static final int getCallingPid() {
        return android.os.Binder.getCallingPid();
    }

    public static final UserHandle getCallingUserHandle() {
        return new UserHandle(UserHandle.getUserId(getCallingUid()));
    }
}
