/*
 * Drives the client side of an XMPP SASL exchange. A start method creates a SASL client for the
 * subclass's mechanism and sends an auth stanza with its initial response. handleChallenge then
 * feeds each server challenge to the client and sends back a response stanza through the Schedule.
 * The callback-based start stores username, password and server so the client can pull them
 * through handleCallbacks; the plain start passes no handler. A start method must run before
 * handleChallenge, because saslClient is set only there.
 */
package xmpp.sasl;

import app.profile.install.FailureException;

import app.profile.install.Schedule;

import app.text2.ByteCodec;

import app.text2.TextUtil;

import credentials.CallbackHandler;

import credentials.CharPassword;

import credentials.Credentials;

import credentials.SensitiveData;

import credentials.UnsupportedCallbackException;

import de.measite.smack.Sasl;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import security.CauseException;

import security.EmptySecret;

import security.Secret;

import security.Transform;

public abstract class SaslAuthenticator implements CallbackHandler {

	public SaslAuthenticator(Schedule schedule) {
        this.sender = schedule;
    }
    
	public void startAuthentication(String username, String server) {
        Map<String,String> props = new HashMap<String,String>();
        // With no callback handler passed, the mechanism cannot obtain credentials from this
        // object.
        saslClient = Sasl.createSaslClient(new String[]{getMechanismName()}, username, "xmpp", server, props, null);
        sendInitialResponse();
    }
	
    public void startCallbackAuthentication(String username, String server, String password) {
        // These are stored before the client is created, because handleCallbacks reads these
        // fields whenever the client asks for them.
        this.username = username;
        this.password = password;
        // The server name is kept as authorizationId and handed to Secret callbacks.
        this.authorizationId = server;
        Map<String,String> props = new HashMap<String,String>();
        saslClient = Sasl.createSaslClient(new String[]{getMechanismName()}, username, "xmpp", server, props, this);
        sendInitialResponse();
    }
	
	public abstract String getMechanismName();
    
    public void handleChallenge(String challenge) {
        byte[] response;
        if (challenge != null) {
            byte[] bytes;
            try {
                // The challenge text is turned into UTF-8 bytes, falling back to the platform
                // charset, and then decoded by ByteCodec before the client sees it.
                bytes = challenge.getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                bytes = challenge.getBytes();
            }
            response = saslClient.transform(ByteCodec.decode(bytes.length, bytes));
        }
        else {
            // A null challenge is treated as empty input to the client.
            response = saslClient.transform(new byte[0]);
        }
        SaslResponse stanza;
        // A null result from the client is sent as an empty response element.
        if (response == null) {
            stanza = new SaslResponse();
        }
        else {
        	// The client's bytes are encoded back to text before being placed in the response
        	// element.
        	String encodedStr = ByteCodec.encode(response.length, 8, response);
            stanza = new SaslResponse(encodedStr);
        }
        sender.send(stanza);
    }
    
    public void sendInitialResponse() {
        String authenticationText;
        try {
            // When the client is not ready, no transform happens and the auth stanza goes out with
            // no initial response.
            if (saslClient.isReady()) {
                byte[] response = saslClient.transform(new byte[0]);
                authenticationText = TextUtil.encodeBase64(response);
            }
            else {
                authenticationText = null;
            }
        }
        catch (Exception e) {
            // Only a CauseException is wrapped in a FailureException; any other exception
            // propagates unchanged.
            if (!(e instanceof CauseException)) {
                throw e;
            }
            FailureException failure = new FailureException("SASL authentication failed", 0);
            failure.detail = null;
            failure.context = null;
            failure.wrapped = (CauseException) e;
            // sneakyThrow lets the FailureException leave a method that declares no checked
            // exceptions.
            throw sneakyThrow(failure);
        }
        SaslAuth stanza = new SaslAuth(getMechanismName(), authenticationText);
        sender.send(stanza);
    }
     
    @Override
    public final void handleCallbacks(SensitiveData[] callbacks) throws UnsupportedCallbackException {
        // Fills each supported callback from the stored fields in order. An unsupported type stops
        // the loop with UnsupportedCallbackException, and callbacks before it are left already
        // filled.
        for (int i = 0; i < callbacks.length; i++) {
            SensitiveData callback = callbacks[i];
            if (callback instanceof Credentials) {
                ((Credentials)callback).password = this.username;
            }
            else if (callback instanceof CharPassword) {
                CharPassword passwordCallback = (CharPassword)callback;
                // Requires password to be set, as startCallbackAuthentication does; otherwise this
                // call fails.
                char[] chars = this.password.toCharArray();
                if (chars == null) {
                    passwordCallback.chars = chars;
                }
                else {
                    // store a copy of the password characters
                    int length = chars.length;
                    passwordCallback.chars = new char[length];
                    System.arraycopy(chars, 0, passwordCallback.chars, 0, length);
                }
            }
            else if (callback instanceof Secret) {
                ((Secret)callback).value = this.authorizationId;
            }
            else if (!(callback instanceof EmptySecret)) {
                // Reached only for types other than Credentials, CharPassword, Secret and
                // EmptySecret; EmptySecret is accepted and left untouched.
                throw new UnsupportedCallbackException();
            }
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    
    /**
     * Every outgoing auth and response stanza is sent through this.
     */
    public final Schedule sender;
    public String username;
    public String password;
    public String authorizationId;
    /**
     * Null until a start method runs; handleChallenge and sendInitialResponse both use it.
     */
    public Transform saslClient;
}
