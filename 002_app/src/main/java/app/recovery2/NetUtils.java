package app.recovery2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.InetAddresses;
import android.net.LinkProperties;
import android.net.Network;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import logcollect.AnrCollector;

/** Network helpers of the recovery app: the DNS servers of a link, and IP literals. */
public final class NetUtils {
    public static final NetUtilsCompanion Companion = new NetUtilsCompanion();

    private NetUtils() {
    }

    /** What a network link reports: its DNS servers as address strings. */
    public static final class LinkInfo {
        public final List<String> dnsServers;

        public LinkInfo(List<String> dnsServers) {
            this.dnsServers = dnsServers;
        }

        @Override
        public String toString() {
            return "LinkInfo{dns=" + dnsServers + '}';
        }
    }

    /** The address of an IP literal; IllegalArgumentException for anything else. */
    public static List<InetAddress> resolveAddresses(String domain) {
        return Collections.singletonList(InetAddresses.parseNumericAddress(domain));
    }

    public static final class NetUtilsCompanion {
        private NetUtilsCompanion() {
        }

        /** No servers for a null network or one the system knows nothing of. */
        public LinkInfo parseLinkInfo(Network network) {
            List<String> servers = new ArrayList<>();
            if (network != null) {
                ConnectivityManager cm = (ConnectivityManager) AnrCollector.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                LinkProperties lp = cm.getLinkProperties(network);
                if (lp != null) {
                    for (InetAddress a : lp.getDnsServers()) {
                        servers.add(a.getHostAddress());
                    }
                }
            }
            return new LinkInfo(servers);
        }
    }
}
