package util;

import java.lang.reflect.Field;

import okhttp3.Request;

/**
 * Two small helpers folded into one class:
 * built with a kind (2) it is an HTTP request builder; built with a class and a field name it
 * reads that static field (a Parcelable's CREATOR) by reflection, once.
 */
public final class CreatorLookup extends Request.Builder {
    public final int kind;
    private final Class<?> owner;
    private final String fieldName;
    private Object value;
    private boolean loaded;

    public CreatorLookup(int kind) {
        this.kind = kind;
        this.owner = null;
        this.fieldName = null;
    }

    public CreatorLookup(Class<?> owner, String fieldName) {
        this.kind = 0;
        this.owner = owner;
        this.fieldName = fieldName;
    }

    /** The field's value on target (null for a static field). */
    public synchronized Object get(Object target) {
        if (!loaded) {
            try {
                Field field = owner.getDeclaredField(fieldName);
                field.setAccessible(true);
                value = field.get(target);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Can't read " + owner.getName() + "." + fieldName, e);
            }
            loaded = true;
        }
        return value;
    }
}
