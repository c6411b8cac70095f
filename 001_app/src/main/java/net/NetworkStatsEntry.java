package net;

/**
 * One row of a NetworkStatsHistory table: traffic of one uid, set and tag on one interface.
 */
public final class NetworkStatsEntry {
    public String iface;
    public int uid;
    public int set;
    public int tag;
    public int metered;
    public int roaming;
    public int defaultNetwork;
    public long rxBytes;
    public long rxPackets;
    public long txBytes;
    public long txPackets;
    public long operations;

    @Override
    public String toString() {
        return "NetworkStatsEntry{iface=" + iface + ", uid=" + uid + ", set=" + set + ", tag=" + tag
                + ", rxBytes=" + rxBytes + ", txBytes=" + txBytes + '}';
    }
}
