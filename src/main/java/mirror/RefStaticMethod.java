package mirror;

import com.selredex.helper.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A static method of a framework class. invoke answers null without a call when the method
 * does not exist on this SDK; a failing call is logged and answers null.
 */
public class RefStaticMethod<T> {

    private final Method method;

    RefStaticMethod(Method method) {
        this.method = method;
    }

    @SuppressWarnings("unchecked")
    public T invoke(Object... args) {
        if (method == null) {
            return null;
        }
        try {
            return (T) method.invoke(null, args);
        } catch (InvocationTargetException e) {
            Log.w("RefStaticMethod", method.getName() + " threw " + e.getCause());
        } catch (Exception e) {
            Log.w("RefStaticMethod", method.getName() + ": " + e);
        }
        return null;
    }
}
