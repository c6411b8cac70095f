package app.shell;

import java.io.IOException;

/**
 * getMessage() stays null; the text is held only in reason.
 */
public final class AbortException extends IOException {
    public final String reason;

    public AbortException(String reason) {
        this.reason = reason;
    }
}
