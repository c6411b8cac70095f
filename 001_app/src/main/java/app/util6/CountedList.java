/*
 * Abstract list base whose final size() and remove(int) forward to the subclass's elementCount()
 * and removeAt(int), so subclasses implement only those two.
 */
package app.util6;

import java.util.AbstractList;
import java.util.List;

import kotlin.jvm.internal.markers.KMappedMarker;

public abstract class CountedList extends AbstractList implements List, KMappedMarker {
    public CountedList() {}

    /**
     * The int argument is ignored.
     */
    public CountedList(int i) {}

    public abstract int elementCount();

    public abstract Object removeAt(int index);

    @Override
    public final int size() {
        return elementCount();
    }

    @Override
    public final Object remove(int index) {
        return removeAt(index);
    }
}
