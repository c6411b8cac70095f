package app.error;

import app.text.StringFormat;

public class UnknownFieldException extends NoEnvJsonException {
    public UnknownFieldException(int index) {
        // The message is built from the field index with StringFormat.concat.
        super(StringFormat.concat(index, "An unknown field for index "));
    }

    public UnknownFieldException(String message) {
        super(message);
    }
}
