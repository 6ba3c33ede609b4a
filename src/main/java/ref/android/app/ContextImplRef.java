/*
 * Binds hidden members of ContextImpl through RefClass; any that this SDK lacks answer null or do
 * nothing instead of failing class initialisation.
 */
package ref.android.app;

import android.content.Context;

import mirror.RefClass;
import mirror.RefMethod;
import mirror.RefObject;
import mirror.RefStaticMethod;

/** Mirror of the hidden android.app.ContextImpl. */
public class ContextImplRef {
    public static Class<?> Class = RefClass.load(ContextImplRef.class, "android.app.ContextImpl");
    public static RefStaticMethod<Context> getImpl;
    public static RefMethod<Void> setOuterContext;
    public static RefObject<String> mBasePackageName;
}
