package app.profile.install;

import security.CauseException;

/**
 * An authentication failure: code, optional detail and context, and the exception it wraps.
 */
public final class FailureException extends Exception {
    public final int code;
    public String detail;
    public Object context;
    public CauseException wrapped;

    public FailureException(String message, int code) {
        super(message);
        this.code = code;
    }

    @Override
    public synchronized Throwable getCause() {
        return wrapped;
    }
}
