package mirror.android.content;

import mirror.RefClass;
import mirror.RefObject;

/** Mirror of android.content.ContentResolver as from API 18: the package name it calls as. */
public class ContentResolverJBMR2Ref {
    public static Class<?> Class = RefClass.load(ContentResolverJBMR2Ref.class, "android.content.ContentResolver");
    public static RefObject<String> mPackageName;
}
