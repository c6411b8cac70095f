package net;

import android.net.LinkAddress;

import java.net.InetAddress;

/**
 * Builds the address/prefix pair of a static IP configuration.
 */
public final class LinkAddressFactory {
    private LinkAddressFactory() {
    }

    public static LinkAddress create(InetAddress address, int prefixLength) {
        return new LinkAddress(address, prefixLength);
    }
}
