/*
 * Fixed-length window over a ListView: reads are shifted by the offset into the source, and
 * windows taken from a window are flattened onto the same source. The length is fixed at
 * construction, so later changes to the source's size are not seen here.
 */
package app.util6;

import app.util.StringFormat;

import java.util.List;
import java.util.RandomAccess;

public final class SubListView extends ListView implements RandomAccess {
    public final ListView source;
    public final int offset;
    public final int length;

    /** The same range check as Kotlin's list views: 0 <= fromIndex <= toIndex <= size. */
    private static void checkRange(int fromIndex, int toIndex, int size) {
        if (fromIndex < 0 || toIndex > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        }
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException("fromIndex: " + fromIndex + " > toIndex: " + toIndex);
        }
    }

    public SubListView(final ListView source, final int fromIndex, final int toIndex) {
        super(0);
        this.source = source;
        this.offset = fromIndex;
        // Checked against the source's current count, so toIndex may equal that count but not
        // exceed it.
        checkRange(fromIndex, toIndex, source.elementCount());
        this.length = toIndex - fromIndex;
    }

    @Override
    public final int elementCount() {
        return this.length;
    }

    @Override
    public final Object get(int index) {
        int i = index < 0 || index >= this.length ? -1 : 1;
        if (i == -1) {
            throw new IndexOutOfBoundsException(StringFormat.labeled(index, this.length, "index: ", ", size: "));
        }
        // With offset 2 and length 3, get(1) reads source index 3.
        return this.source.get(this.offset + index);
    }

    @Override
    public final List subList(int fromIndex, int toIndex) {
        checkRange(fromIndex, toIndex, this.length);
        ListView listView = this.source;
        int i = this.offset;
        // Offsets add up instead of wrapping this view: with offset 2, subList(1, 3) gives a view
        // of source indices 3 to 5.
        return new SubListView(listView, i + fromIndex, i + toIndex);
    }
}
