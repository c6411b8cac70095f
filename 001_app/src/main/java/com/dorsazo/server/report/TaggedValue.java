package com.dorsazo.server.report;

/**
 * Immutable pair of an int tag and any value; the value is not checked for null.
 */
public final class TaggedValue {
    public final int tag;
    public final Object value;

    public TaggedValue(int tag, Object value) {
        this.tag = tag;
        this.value = value;
    }
}
