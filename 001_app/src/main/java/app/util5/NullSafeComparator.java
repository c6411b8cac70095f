package app.util5;

import java.io.Serializable;
import java.util.Comparator;

/* Orders nulls before non-null values, the rest by natural order. */
public final class NullSafeComparator implements Comparator, Serializable {
    @Override
    public final int compare(Object aObj, Object bObj) {
        if (aObj == null) {
            // Two nulls compare equal.
            return bObj == null ? 0 : -1;
        }
        if (bObj == null) {
            return 1;
        }
        // Both values are non-null here, so NaturalComparator never receives a null.
        return NaturalComparator.INSTANCE.compare(aObj, bObj);
    }
}
