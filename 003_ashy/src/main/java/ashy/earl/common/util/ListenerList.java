package ashy.earl.common.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Each iteration walks a snapshot, so listeners may change during callbacks.
 */
public final class ListenerList<T> implements Iterable<T> {
    public final ArrayList<T> listeners = new ArrayList<>();
    public Object[] cachedArray;

    /** Adds a listener once; adding one that is already in the list does nothing. */
    public final boolean add(T listener) {
        if (listener == null || listeners.contains(listener)) {
            return false;
        }
        return listeners.add(listener);
    }

    public final boolean remove(T listener) {
        return listeners.remove(listener);
    }

    public final boolean isEmpty() {
        return listeners.isEmpty();
    }

    public final int size() {
        return listeners.size();
    }

    public final void clear() {
        listeners.clear();
    }

    /** The live list (Kotlin callers read it as items). */
    public final List<T> getItems() {
        return listeners;
    }

    @Override
    public final Iterator<T> iterator() {
        return new SnapshotIterator<T>(this);
    }
}
