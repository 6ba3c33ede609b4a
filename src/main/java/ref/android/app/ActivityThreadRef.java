package ref.android.app;

import android.app.Activity;
import android.app.Application;

import java.util.Map;

import mirror.RefClass;
import mirror.RefMethod;
import mirror.RefObject;
import mirror.RefStaticMethod;

/** Mirror of the hidden android.app.ActivityThread and the records it keeps. */
public class ActivityThreadRef {
    public static Class<?> Class = RefClass.load(ActivityThreadRef.class, "android.app.ActivityThread");
    public static RefStaticMethod<Object> currentActivityThread;
    public static RefMethod<Activity> getActivity;
    public static RefObject<Object> mBoundApplication;
    public static RefObject<Application> mInitialApplication;
    public static RefObject<Map> mProviderMap;

    /** ActivityThread.AppBindData: what the system bound this process with. */
    public static class AppBindDataRef {
        public static Class<?> Class = RefClass.load(AppBindDataRef.class, "android.app.ActivityThread$AppBindData");
        public static RefObject<String> processName;
    }

    /** ActivityThread.ProviderClientRecord before API 16, which carried the provider's name. */
    public static class OldProviderRecordRef {
        public static Class<?> Class = RefClass.load(OldProviderRecordRef.class, "android.app.ActivityThread$ProviderClientRecord");
        public static RefObject<String> mName;
        public static RefObject<Object> mProvider;
    }

    /** ActivityThread.ProviderClientRecord from API 16, which holds a ContentProviderHolder. */
    public static class ProviderRecordRef {
        public static Class<?> Class = RefClass.load(ProviderRecordRef.class, "android.app.ActivityThread$ProviderClientRecord");
        public static RefObject<Object> mProvider;
        public static RefObject<Object> mHolder;
    }
}
