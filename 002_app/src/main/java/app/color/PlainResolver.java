package app.color;

import app.dns.NormalDns;

import java.io.IOException;

/** A plain (UDP) DNS server, given as an address or as "dns://address". */
public final class PlainResolver implements FontFamily {
    private final NormalDns dns;

    public PlainResolver(String server) {
        this.dns = new NormalDns(server.startsWith("dns://") ? server.substring(6) : server);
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
