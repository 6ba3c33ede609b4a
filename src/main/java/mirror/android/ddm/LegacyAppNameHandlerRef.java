/*
 * Binds the one-argument setAppName of DdmHandleAppName; MethodParams pins that overload by its
 * exact parameter types.
 */
package mirror.android.ddm;

import mirror.MethodParams;
import mirror.RefClass;
import mirror.RefStaticMethod;

/** Mirror of android.ddm.DdmHandleAppName before API 17: setAppName(String). */
public class LegacyAppNameHandlerRef {
    public static Class<?> Class = RefClass.load(LegacyAppNameHandlerRef.class, "android.ddm.DdmHandleAppName");
    @MethodParams({String.class})
    public static RefStaticMethod<Void> setAppName;
}
