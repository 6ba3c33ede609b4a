package mirror;

import com.selredex.helper.Log;

import java.lang.reflect.Field;

/**
 * An instance field of a framework class. get answers null and set does nothing when the field
 * does not exist on this SDK or the access fails.
 */
public class RefObject<T> {

    private final Field field;

    RefObject(Field field) {
        this.field = field;
    }

    @SuppressWarnings("unchecked")
    public T get(Object receiver) {
        if (field == null || receiver == null) {
            return null;
        }
        try {
            return (T) field.get(receiver);
        } catch (Exception e) {
            Log.w("RefObject", "get " + field.getName() + ": " + e);
            return null;
        }
    }

    public void set(Object receiver, T value) {
        if (field == null || receiver == null) {
            return;
        }
        try {
            field.set(receiver, value);
        } catch (Exception e) {
            Log.w("RefObject", "set " + field.getName() + ": " + e);
        }
    }
}
