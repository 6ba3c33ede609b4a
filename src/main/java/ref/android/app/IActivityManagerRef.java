package ref.android.app;

import android.content.pm.ProviderInfo;

import mirror.RefClass;
import mirror.RefObject;

/** Mirror of the hidden android.app.IActivityManager's nested types. */
public class IActivityManagerRef {

    /**
     * IActivityManager.ContentProviderHolder, which API 26 moved to
     * android.app.ContentProviderHolder with the same fields.
     */
    public static class ContentProviderHolderRef {
        public static Class<?> Class = RefClass.load(ContentProviderHolderRef.class,
                "android.app.ContentProviderHolder", "android.app.IActivityManager$ContentProviderHolder");
        public static RefObject<ProviderInfo> info;
        public static RefObject<Object> provider;
    }
}
