package de.measite.smack;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.RealmChoiceCallback;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

import credentials.CallbackHandler;
import credentials.CharPassword;
import credentials.Credentials;
import credentials.SensitiveData;
import credentials.UnsupportedCallbackException;
import security.CauseException;
import security.EmptySecret;
import security.Secret;
import security.Transform;

/**
 * Stand-in for aSmack's de.measite.smack.Sasl (the Harmony SASL port, not on the class path):
 * creates the client through the JDK's javax.security.sasl and translates its callbacks to the
 * app's own callback types (Credentials, CharPassword, Secret, EmptySecret).
 */
public final class Sasl {
    private Sasl() {
    }

    public static Transform createSaslClient(String[] mechanisms, String authorizationId, String protocol,
            String serverName, Map<String, ?> props, final CallbackHandler handler) {
        final SaslClient client;
        try {
            client = javax.security.sasl.Sasl.createSaslClient(mechanisms, authorizationId, protocol, serverName,
                    props, handler == null ? null : callbacks -> translate(callbacks, handler));
        } catch (SaslException e) {
            throw Sasl.<RuntimeException>sneakyThrow(new CauseException(e.getMessage(), e));
        }
        if (client == null) {
            throw Sasl.<RuntimeException>sneakyThrow(new CauseException("No SASL client for the mechanisms"));
        }
        return new Transform() {
            @Override
            public boolean isReady() {
                return client.isComplete();
            }

            @Override
            public byte[] transform(byte[] data) {
                try {
                    return client.evaluateChallenge(data);
                } catch (SaslException e) {
                    throw Sasl.<RuntimeException>sneakyThrow(new CauseException(e.getMessage(), e));
                }
            }
        };
    }

    private static void translate(Callback[] callbacks, CallbackHandler handler)
            throws IOException, javax.security.auth.callback.UnsupportedCallbackException {
        SensitiveData[] data = new SensitiveData[callbacks.length];
        for (int i = 0; i < callbacks.length; i++) {
            Callback c = callbacks[i];
            if (c instanceof NameCallback) {
                data[i] = new Credentials();
            } else if (c instanceof PasswordCallback) {
                data[i] = new CharPassword(((PasswordCallback) c).getPrompt());
            } else if (c instanceof RealmCallback) {
                data[i] = new Secret();
            } else if (c instanceof RealmChoiceCallback) {
                data[i] = new EmptySecret();
            } else {
                throw new javax.security.auth.callback.UnsupportedCallbackException(c);
            }
        }
        try {
            handler.handleCallbacks(data);
        } catch (UnsupportedCallbackException e) {
            throw new javax.security.auth.callback.UnsupportedCallbackException(null, e.getMessage());
        }
        for (int i = 0; i < callbacks.length; i++) {
            Callback c = callbacks[i];
            if (c instanceof NameCallback) {
                ((NameCallback) c).setName(((Credentials) data[i]).password);
            } else if (c instanceof PasswordCallback) {
                ((PasswordCallback) c).setPassword(((CharPassword) data[i]).chars);
            } else if (c instanceof RealmCallback) {
                String realm = ((Secret) data[i]).value;
                ((RealmCallback) c).setText(realm != null ? realm : ((RealmCallback) c).getDefaultText());
            } else if (c instanceof RealmChoiceCallback) {
                ((RealmChoiceCallback) c).setSelectedIndex(0);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
