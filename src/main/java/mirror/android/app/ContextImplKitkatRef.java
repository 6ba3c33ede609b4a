package mirror.android.app;

import mirror.RefClass;
import mirror.RefObject;

/** Mirror of android.app.ContextImpl as from KitKat (API 19): its op package name. */
public class ContextImplKitkatRef {
    public static Class<?> Class = RefClass.load(ContextImplKitkatRef.class, "android.app.ContextImpl");
    public static RefObject<String> mOpPackageName;
}
