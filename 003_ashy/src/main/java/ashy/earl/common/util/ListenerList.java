package ashy.earl.common.util;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Each iteration walks a snapshot, so listeners may change during callbacks.
 */
public final class ListenerList implements Iterable {
    public final ArrayList listeners = new ArrayList();
    public Object[] cachedArray;

    @Override
    public final Iterator iterator() {
        return new SnapshotIterator(this);
    }
}
