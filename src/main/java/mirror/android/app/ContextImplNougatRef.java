package mirror.android.app;

import mirror.RefClass;
import mirror.RefObject;

/** Mirror of android.app.ContextImpl as from Nougat (API 24): its op package name. */
public class ContextImplNougatRef {
    public static Class<?> Class = RefClass.load(ContextImplNougatRef.class, "android.app.ContextImpl");
    public static RefObject<String> mOpPackageName;
}
