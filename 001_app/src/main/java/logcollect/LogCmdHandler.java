package logcollect;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

/**
 * Values of androidx.collection that callers compare against. COLLECTORS is the marker a
 * SparseArrayCompat leaves in a removed slot (private in the library, read once by reflection);
 * commands is an empty list.
 */
public final class LogCmdHandler {
    public static final Object COLLECTORS = readDeleted();
    public static final List commands = Collections.emptyList();

    private LogCmdHandler() {
    }

    private static Object readDeleted() {
        try {
            Field f = Class.forName("androidx.collection.SparseArrayCompatKt").getDeclaredField("DELETED");
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            return new Object();
        }
    }
}
