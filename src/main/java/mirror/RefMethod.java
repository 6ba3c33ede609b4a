package mirror;

import com.selredex.helper.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * An instance method of a framework class. invoke answers null without a call when the method
 * does not exist on this SDK; a failing call is logged and answers null.
 */
public class RefMethod<T> {

    private final Method method;

    RefMethod(Method method) {
        this.method = method;
    }

    @SuppressWarnings("unchecked")
    public T invoke(Object receiver, Object... args) {
        if (method == null || receiver == null) {
            return null;
        }
        try {
            return (T) method.invoke(receiver, args);
        } catch (InvocationTargetException e) {
            Log.w("RefMethod", method.getName() + " threw " + e.getCause());
        } catch (Exception e) {
            Log.w("RefMethod", method.getName() + ": " + e);
        }
        return null;
    }
}
