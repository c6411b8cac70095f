package app.util5;

import java.util.Comparator;

public enum NaturalComparator implements Comparator {
    INSTANCE;

    @Override
    public final int compare(Object left, Object right) {
        // A null left throws NullPointerException, and a non-Comparable throws ClassCastException.
        return ((Comparable) left).compareTo((Comparable) right);
    }
}
