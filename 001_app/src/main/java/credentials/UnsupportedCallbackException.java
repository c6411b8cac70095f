package credentials;

/** The handler was asked for a kind of data it doesn't know. */
public class UnsupportedCallbackException extends Exception {
    public UnsupportedCallbackException() {
    }

    public UnsupportedCallbackException(String message) {
        super(message);
    }
}
