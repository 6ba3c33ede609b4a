package ref.android.app;

import mirror.RefClass;
import mirror.RefObject;

/** Mirror of android.app.Notification: its icon fields (API 23+). */
public class NotificationRef {
    public static Class<?> Class = RefClass.load(NotificationRef.class, "android.app.Notification");
    public static RefObject<Object> mSmallIcon;
    public static RefObject<Object> mLargeIcon;
}
