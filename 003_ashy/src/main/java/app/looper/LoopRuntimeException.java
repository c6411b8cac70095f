package app.looper;

import app.errors.OverreadException;

/**
 * The library's name for OverreadException: a read past the allowed end of a parcel object, or
 * another state that the data or the caller should never have reached.
 */
public class LoopRuntimeException extends OverreadException {
    public LoopRuntimeException() {
        super();
    }

    public LoopRuntimeException(int end) {
        super(end);
    }

    public LoopRuntimeException(String message) {
        super(message);
    }

    public LoopRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
