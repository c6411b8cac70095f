/*
 * Lazily maps a TransformSequence. Each next() takes the following element from the sequence's
 * underlying list and returns the sequence function's result for it. hasNext() defers to the list
 * iterator, and remove() is refused.
 */
package app.sequence;

import java.util.Iterator;

import kotlin.jvm.internal.markers.KMappedMarker;

public final class MappedIterator implements Iterator, KMappedMarker {

    public final TransformSequence source;
    public final Iterator iterator;

    public MappedIterator(TransformSequence source) {
        this.source = source;
        // The cast requires the sequence's source to be a ReadOnlyList; any other source throws
        // ClassCastException here.
        this.iterator = ((ReadOnlyList) source.source).iterator();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public Object next() {
        return source.function.invoke(iterator.next());
    }

    /// java.util.Iterator ///
    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

}
