package ref.android.app;

import mirror.RefClass;
import mirror.RefMethod;

/** Mirror of android.app.Service: the hidden attach that gives a service its context and token. */
public class ServiceRef {
    public static Class<?> Class = RefClass.load(ServiceRef.class, "android.app.Service");
    public static RefMethod<Void> attach;
}
