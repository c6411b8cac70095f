/*
 * Unchecked exception that pairs an ErrorCode with a cause; getCause returns the stored field, the
 * same cause given to super.
 */
package sqlite;

public final class WrappedRuntimeException extends RuntimeException {

    public final ErrorCode errorCode;

    public final Throwable cause;

    public WrappedRuntimeException(ErrorCode errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
        this.cause = cause;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }
}
