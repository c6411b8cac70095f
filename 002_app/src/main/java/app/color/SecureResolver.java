package app.color;

import app.dns.HttpDns;

import java.io.IOException;

/** An HTTP DNS server. */
public final class SecureResolver implements FontFamily {
    private final HttpDns dns;

    public SecureResolver(String host) {
        this.dns = new HttpDns(host);
    }

    @Override
    public ColorMath resolve(String domain, int timeoutMillis) throws IOException {
        return new ColorMath(dns.resolve(timeoutMillis, domain));
    }

    @Override
    public String toString() {
        return dns.toString();
    }
}
