/*
 * Unchecked exception type with the usual RuntimeException constructors plus one taking an int
 * size, whose message joins that size with a fixed text through StringFormat.concat.
 */
package app.errors;

import app.util.StringFormat;

public class OverreadException extends RuntimeException {
    public OverreadException(int size) {
        super(StringFormat.concat(size, "Overread allowed size end="));
    }

    public OverreadException() {}

    public OverreadException(String message) {
        super(message);
    }

    public OverreadException(String message, Throwable cause) {
        super(message, cause);
    }

    public OverreadException(Throwable cause) {
        super(cause);
    }
}
