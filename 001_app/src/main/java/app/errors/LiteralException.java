package app.errors;

import java.io.IOException;

/**
 * A request failed for a reason given as plain text (for example no credentials to sign it
 * with); an IOException, so it travels the same way as network failures.
 */
public final class LiteralException extends IOException {
    public LiteralException(String message) {
        super(message);
    }

    public LiteralException(String message, Throwable cause) {
        super(message, cause);
    }
}
