package mirror.android.content;

import mirror.RefClass;

/** Mirror of the hidden android.content.IContentProvider interface. */
public class IContentProvider {
    public static Class<?> Class = RefClass.load(IContentProvider.class, "android.content.IContentProvider");
}
