package app.util5;

import java.util.Comparator;

public enum NaturalComparator implements Comparator {
    INSTANCE;

    @Override
    public final int compare(Object obj, Object obj2) {
        // A null obj throws NullPointerException, and a non-Comparable throws ClassCastException.
        return ((Comparable) obj).compareTo((Comparable) obj2);
    }
}
