package app.net2;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Checks the session against the host given at construction, ignoring the hostname argument, using
 * the platform default verifier.
 */
public final class DelegatingHostnameVerifier implements HostnameVerifier {
    public final String host;

    public DelegatingHostnameVerifier(String host) {
        this.host = host;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        HostnameVerifier delegate = HttpsURLConnection.getDefaultHostnameVerifier();
        return delegate.verify(host, session);
    }
}
