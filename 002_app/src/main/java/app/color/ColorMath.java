package app.color;

import com.dorsazo.data.DnsInfo;

import java.net.InetAddress;
import java.util.List;

/** The result of one DNS lookup: the addresses the server gave, none when it failed. */
public final class ColorMath {
    public final String domain;
    public final List<InetAddress> addresses;
    public final DnsInfo info;

    public ColorMath(DnsInfo info) {
        this.info = info;
        this.domain = info.getDomain();
        this.addresses = info.getParsedIps();
    }

    public boolean isFailure() {
        return addresses.isEmpty();
    }

    public boolean isExpired() {
        return info.isExpired();
    }

    @Override
    public String toString() {
        return info.toString();
    }
}
