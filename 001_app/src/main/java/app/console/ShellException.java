package app.console;

import java.io.IOException;

/**
 * Extends IOException, so code catching IOException also catches shell failures.
 */
public final class ShellException extends IOException {

    public ShellException(String str) {
        super(str);

    }

}
