package mirror.android.os;

import android.os.IBinder;

import mirror.RefClass;
import mirror.RefStaticMethod;
import mirror.RefStaticObject;

/** Mirror of the hidden android.os.ServiceManager: its lookup and its cache of service binders. */
public class ServiceManager {
    public static Class<?> Class = RefClass.load(ServiceManager.class, "android.os.ServiceManager");
    public static RefStaticMethod<IBinder> checkService;
    public static RefStaticObject<Object> sCache;
}
