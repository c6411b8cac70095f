package net;

import android.net.LinkAddress;
import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelCreators;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Static address values of an interface: address with prefix, gateway and DNS servers. Written as
 * a flag and the link address, then a flag and the gateway bytes, then the DNS count and each DNS
 * address as bytes, then the search domains.
 */
public final class IpAddressConfig implements Parcelable {
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<IpAddressConfig> CREATOR = (Parcelable.Creator) new ParcelCreators(24);

    public LinkAddress linkAddress;
    public InetAddress gateway;
    public final ArrayList<InetAddress> dnsServers = new ArrayList<>();
    public String domains;

    public IpAddressConfig() {
    }

    public IpAddressConfig(Parcel in) {
        if (in.readInt() != 0) {
            linkAddress = LinkAddress.CREATOR.createFromParcel(in);
        }
        if (in.readInt() != 0) {
            gateway = toAddress(in.createByteArray());
        }
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            InetAddress dns = toAddress(in.createByteArray());
            if (dns != null) {
                dnsServers.add(dns);
            }
        }
        domains = in.readString();
    }

    private static InetAddress toAddress(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (linkAddress != null) {
            dest.writeInt(1);
            linkAddress.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
        if (gateway != null) {
            dest.writeInt(1);
            dest.writeByteArray(gateway.getAddress());
        } else {
            dest.writeInt(0);
        }
        dest.writeInt(dnsServers.size());
        for (InetAddress dns : dnsServers) {
            dest.writeByteArray(dns == null ? null : dns.getAddress());
        }
        dest.writeString(domains);
    }

    @Override
    public String toString() {
        return "IpAddressConfig{address=" + linkAddress + ", gateway=" + gateway + ", dns=" + dnsServers + '}';
    }
}
