/*
 * Wraps one source object and uses the integer kind to pick how it is iterated: a PathIterator or
 * IndexingIterator over this wrapper, the source as an Iterator, a CharSequenceIterator over it,
 * or its own iterator.
 */
package app.paths;

import app.sequence.IndexingIterator;

import app.sequence.ReadOnlyList;

import app.chars.CharSequenceIterator;

import java.util.Iterator;

public final class SwitchIterable implements ReadOnlyList {

    // kind selects how source is iterated
    public Iterator iterator()
    {
        switch (kind)
        {
            case 0:
                return new PathIterator(this);
            case 1:
                return new IndexingIterator(this);
            case 2:
                // Hands out the stored iterator itself, so every call shares one cursor; with kind
                // 2 the source must be an Iterator or the cast fails.
                return (Iterator) source;
            case 3:
                return new CharSequenceIterator((CharSequence) source);
            // Any kind other than 0 to 3 treats source as an Iterable.
            default:
                return ((Iterable) source).iterator();
        }
    }


    public final int kind;
    public final Object source;

    public SwitchIterable(int i, Object obj)
    {
        kind = i;
        source = obj;
    }

}
