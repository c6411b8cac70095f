/*
 * SerializationException built either from a given message or from a field index joined by
 * StringFormat.concat to a fixed prefix.
 */
package app.error;

import app.util.StringFormat;

public class UnknownFieldException extends kotlinx.serialization.SerializationException {
    public UnknownFieldException(int index) {
        super(StringFormat.concat(index, "An unknown field for index "));
    }

    public UnknownFieldException(String message) {
        super(message);
    }
}
