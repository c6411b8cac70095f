/*
 * Abstract set base whose final size() returns the subclass's elementCount(); the int constructor
 * argument is ignored.
 */
package app.util6;

import java.util.AbstractSet;
import java.util.Set;

import kotlin.jvm.internal.markers.KMappedMarker;

public abstract class CountedSet extends AbstractSet implements Set, KMappedMarker {
    public CountedSet() {}

    public CountedSet(int i) {}

    public abstract int elementCount();
    @Override
    public final int size() {
        return elementCount();
    }
}
