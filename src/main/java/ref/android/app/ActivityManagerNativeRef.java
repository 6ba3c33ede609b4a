package ref.android.app;

import mirror.RefClass;
import mirror.RefStaticMethod;

/** Mirror of the hidden android.app.ActivityManagerNative: the activity manager proxy. */
public class ActivityManagerNativeRef {
    public static Class<?> Class = RefClass.load(ActivityManagerNativeRef.class, "android.app.ActivityManagerNative");
    public static RefStaticMethod<Object> getDefault;
}
