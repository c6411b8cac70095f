package credentials;

import java.io.IOException;

/** Fills in the data a SASL mechanism asks for. */
public interface CallbackHandler {
    void handleCallbacks(SensitiveData[] callbacks) throws IOException, UnsupportedCallbackException;
}
