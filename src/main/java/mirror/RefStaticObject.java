package mirror;

import com.selredex.helper.Log;

import java.lang.reflect.Field;

/**
 * A static field of a framework class. get answers null when the field does not exist on this
 * SDK or the access fails.
 */
public class RefStaticObject<T> {

    private final Field field;

    RefStaticObject(Field field) {
        this.field = field;
    }

    @SuppressWarnings("unchecked")
    public T get() {
        if (field == null) {
            return null;
        }
        try {
            return (T) field.get(null);
        } catch (Exception e) {
            Log.w("RefStaticObject", "get " + field.getName() + ": " + e);
            return null;
        }
    }
}
