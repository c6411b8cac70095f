package ashy.earl.valberen.standin;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Parcel;
import android.os.SystemClock;

import net.NetworkStatsHistory;
import net.NetworkTemplate;

/**
 * Stand-in for the ValbeRen app's "network-stats" module
 * ("ashy.earl.valberen.module.INetworkStatsManagerModule"), used under Robolectric; it is not the
 * real service. It reads android.net.TrafficStats, the counters since boot, which keep no per-uid,
 * per-time split here: code 1 queryDeviceSummary(template, start, end) and 2 queryDeviceHistory
 * reply one row for all uids (uid -1), the mobile counters for a mobile template and the total less
 * the mobile ones for any other (the time range is not applied). The per-uid queries (3, 4) get the
 * plain reply.
 */
public final class NetworkStatsStandIn extends StandInModule {

    public NetworkStatsStandIn(Context context) {
        super(context, "network-stats", ValbeRenStandInService.MODULE + "INetworkStatsManagerModule");
    }

    @Override
    protected boolean call(String descriptor, int code, Parcel data, Parcel reply) {
        if (code != 1 && code != 2) {
            return false;
        }
        NetworkTemplate template = data.readInt() != 0 ? new NetworkTemplate(data) : null;
        boolean mobile = template != null && template.matchRule == NetworkTemplate.MATCH_MOBILE;
        NetworkStatsHistory stats = new NetworkStatsHistory();
        stats.bucketDuration = SystemClock.elapsedRealtime();
        stats.version = 1;
        stats.bucketCount = 1;
        stats.uid = new int[] {-1};
        stats.set = new int[] {-1};
        stats.tag = new int[] {0};
        stats.rxBytes = new long[] {mobile ? TrafficStats.getMobileRxBytes() : TrafficStats.getTotalRxBytes() - TrafficStats.getMobileRxBytes()};
        stats.rxPackets = new long[] {mobile ? TrafficStats.getMobileRxPackets() : TrafficStats.getTotalRxPackets() - TrafficStats.getMobileRxPackets()};
        stats.txBytes = new long[] {mobile ? TrafficStats.getMobileTxBytes() : TrafficStats.getTotalTxBytes() - TrafficStats.getMobileTxBytes()};
        stats.txPackets = new long[] {mobile ? TrafficStats.getMobileTxPackets() : TrafficStats.getTotalTxPackets() - TrafficStats.getMobileTxPackets()};
        stats.operations = new long[] {0};
        writeResult(reply, stats);
        return true;
    }
}
