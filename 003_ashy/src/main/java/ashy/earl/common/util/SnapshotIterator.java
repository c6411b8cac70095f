/*
 * Iterates over a copy of a ListenerList taken at creation, so listeners added or removed
 * meanwhile do not affect the pass. The copy borrows the owner's cachedArray when it is large
 * enough, and the array goes back to the owner, cleared, when iteration ends.
 */
package ashy.earl.common.util;

import java.util.Iterator;

public final class SnapshotIterator<T> implements Iterator<T> {
    public final Object[] snapshot;
    public final int size;
    public final ListenerList<T> owner;
    public boolean active = true;
    public int index;

    public SnapshotIterator(ListenerList<T> owner) {
        this.owner = owner;
        size = owner.listeners.size();
        Object[] cached = owner.cachedArray;
        if (cached != null && cached.length >= size) {
            snapshot = cached;
            // Taking the cache leaves null behind, so a second iterator made during this pass
            // allocates its own array.
            owner.cachedArray = null;
        } else {
            snapshot = new Object[size];
        }
        owner.listeners.toArray(snapshot);
    }

    public final void recycle() {
        if (!active) {
            return;
        }
        index = 0;
        active = false;
        for (int i = 0; i < size; i++) {
            snapshot[i] = null;
        }
        if (owner.cachedArray == null) {
            owner.cachedArray = snapshot;
        }
    }

    @Override
    public final boolean hasNext() {
        if (!active || index >= size) {
            recycle();
            return false;
        }
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final T next() {
        T value = (T) snapshot[index++];
        // Recycling after the last element frees the array even if hasNext is not called again;
        // with 3 listeners, the third next() recycles.
        if (index >= size) {
            recycle();
        }
        return value;
    }
}
