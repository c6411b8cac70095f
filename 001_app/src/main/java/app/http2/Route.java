package app.http2;

import java.net.InetSocketAddress;
import okhttp3.Address;
import java.net.Proxy;

public final class Route {
    public final Address address;
    public final Proxy proxy;
    public final InetSocketAddress socketAddress;


    /**
     * Address and socket address are required. Proxy is not checked here, though equals and
     * hashCode dereference it.
     */
    public Route(Address address, Proxy proxy, InetSocketAddress inetSocketAddress) {
        if (address == null) {
            throw new NullPointerException("address == null");
        } else if (inetSocketAddress == null) {
            throw new NullPointerException("inetSocketAddress == null");
        } else {
            this.address = address;
            this.proxy = proxy;
            this.socketAddress = inetSocketAddress;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof Route)) {
            return false;
        }
        Route okRoute = (Route) obj;
        return okRoute.address.equals(this.address)
                && okRoute.proxy.equals(this.proxy)
                && okRoute.socketAddress.equals(this.socketAddress);
    }

    @Override
    public final int hashCode() {
        // Standard multiply-by-31 hash seeded with 527 (17*31), combining address, proxy, then
        // socket address; it must agree with equals.
        return this.socketAddress.hashCode() + ((this.proxy.hashCode() + ((this.address.hashCode() + 527) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "Route{" + this.socketAddress + "}";
    }

}
