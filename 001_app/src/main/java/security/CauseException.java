/*
 * IOException that keeps its cause in its own field as well as in Throwable, and adds that cause
 * to toString.
 */
package security;

import java.io.IOException;

public final class CauseException extends IOException
{
    public Throwable cause;

    public CauseException (final String text) {
        super(text);
    }

    public CauseException (final String text, final Exception cause) {
        super(text);
        super.initCause(cause);
        this.cause = cause;
    }

    @Override
    public final Throwable getCause() {
        return this.cause;
    }

    @Override
    public final Throwable initCause (final Throwable throwable) {
        // super.initCause runs first, so a second call, or any call after the two-argument
        // constructor, throws IllegalStateException before the field changes.
        super.initCause(throwable);
        this.cause = throwable;
        return this;
    }

    @Override
    public final String toString() {
        return this.cause == null ? super.toString() : new StringBuilder(super.toString())
            .append(", caused by: ").append(this.cause.toString()).toString();
    }
}
