package mirror.android.ddm;

import mirror.MethodParams;
import mirror.RefClass;
import mirror.RefStaticMethod;

/** Mirror of android.ddm.DdmHandleAppName as from API 17: setAppName(String, int userId). */
public class AppNameHandlerRef {
    public static Class<?> Class = RefClass.load(AppNameHandlerRef.class, "android.ddm.DdmHandleAppName");
    @MethodParams({String.class, int.class})
    public static RefStaticMethod<Void> setAppName;
}
