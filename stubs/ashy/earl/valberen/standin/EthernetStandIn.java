package ashy.earl.valberen.standin;

import android.content.Context;
import android.net.LinkAddress;
import android.os.Parcel;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import net.ConnectionConfig;
import net.IpAddressConfig;
import net.IpAssignment;

/**
 * Stand-in for the ValbeRen app's "ethernet" module
 * ("ashy.earl.valberen.module.IEthernetManagerModule"), used under Robolectric; it is not the real
 * service. It reads this host's own interface (java.net.NetworkInterface): the one named, or, when
 * the host has none of that name, its first non-loopback interface that is up. Code 12
 * getConfigFor(iface): a static config with the interface's first IPv4 address and prefix (no
 * gateway, no DNS), none without such an interface; 11 available, 15 enabled, 16 connected (iface):
 * 1 when it is there, up, up with an IPv4 address. Setting a config is not done on the host: it and
 * the other codes get the plain reply.
 */
public final class EthernetStandIn extends StandInModule {

    public EthernetStandIn(Context context) {
        super(context, "ethernet", ValbeRenStandInService.MODULE + "IEthernetManagerModule");
    }

    @Override
    protected boolean call(String descriptor, int code, Parcel data, Parcel reply) throws Exception {
        if (code != 11 && code != 12 && code != 15 && code != 16) {
            return false;
        }
        NetworkInterface nif = hostInterface(data.readString());
        InterfaceAddress ipv4 = ipv4Of(nif);
        if (code == 12) {
            IpAddressConfig ip = new IpAddressConfig();
            if (ipv4 != null) {
                ip.linkAddress = new LinkAddress(ipv4.getAddress(), ipv4.getNetworkPrefixLength());
            }
            writeResult(reply, nif == null ? null : new ConnectionConfig(IpAssignment.STATIC, ip));
        } else {
            writeBoolean(reply, nif != null && (code == 11 || nif.isUp() && (code == 15 || ipv4 != null)));
        }
        return true;
    }

    /** The interface's first IPv4 address, or null (also for no interface). */
    public static InterfaceAddress ipv4Of(NetworkInterface nif) {
        InterfaceAddress ipv4 = null;
        for (InterfaceAddress a : nif == null ? Collections.<InterfaceAddress>emptyList() : nif.getInterfaceAddresses()) {
            if (ipv4 == null && a.getAddress() instanceof Inet4Address) {
                ipv4 = a;
            }
        }
        return ipv4;
    }

    /** The interface of this name, else the first non-loopback one that is up; null for none. */
    public static NetworkInterface hostInterface(String name) throws Exception {
        NetworkInterface nif = name == null ? null : NetworkInterface.getByName(name);
        for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (nif == null && !n.isLoopback() && n.isUp()) {
                nif = n;
            }
        }
        return nif;
    }
}
