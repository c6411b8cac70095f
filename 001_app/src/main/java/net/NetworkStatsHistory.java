package net;

import android.os.Parcel;
import android.os.Parcelable;

import app.binding.ParcelDecoder;
import app.parcel.ParcelCreators;

/**
 * A per-uid traffic table (the device summary and device history queries). The field names are
 * those ParcelCreators kind 21 fills: bucketDuration is the time the table was taken, version the
 * row count and bucketCount the capacity; the arrays hold one value per row.
 */
public final class NetworkStatsHistory implements Parcelable {
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<NetworkStatsHistory> CREATOR = (Parcelable.Creator) new ParcelCreators(21);

    public long bucketDuration;
    public int version;
    public int bucketCount;
    public String[] ifaces;
    public int[] uid;
    public int[] set;
    public int[] tag;
    public int[] defaultMode;
    public int[] metered;
    public int[] roaming;
    public long[] rxBytes;
    public long[] rxPackets;
    public long[] txBytes;
    public long[] txPackets;
    public long[] operations;

    public int getSize() {
        return version;
    }

    /**
     * Row i, written into recycle when one is given.
     */
    public NetworkStatsEntry getEntry(int i, NetworkStatsEntry recycle) {
        NetworkStatsEntry entry = recycle != null ? recycle : new NetworkStatsEntry();
        entry.iface = ifaces == null ? null : ifaces[i];
        entry.uid = uid[i];
        entry.set = set[i];
        entry.tag = tag[i];
        entry.defaultNetwork = defaultMode == null ? -1 : defaultMode[i];
        entry.metered = metered == null ? -1 : metered[i];
        entry.roaming = roaming == null ? -1 : roaming[i];
        entry.rxBytes = rxBytes[i];
        entry.rxPackets = rxPackets[i];
        entry.txBytes = txBytes[i];
        entry.txPackets = txPackets[i];
        entry.operations = operations[i];
        return entry;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = ParcelDecoder.beginObjectHeader(dest, 20293);
        ParcelDecoder.writeHeader(dest, 1, 8);
        dest.writeLong(bucketDuration);
        ParcelDecoder.writeHeader(dest, 2, 4);
        dest.writeInt(version);
        ParcelDecoder.writeHeader(dest, 3, 4);
        dest.writeInt(bucketCount);
        ParcelDecoder.writeStringArrayField(dest, 4, ifaces);
        ParcelDecoder.writeIntArrayField(dest, 5, uid);
        ParcelDecoder.writeIntArrayField(dest, 6, set);
        ParcelDecoder.writeIntArrayField(dest, 7, tag);
        ParcelDecoder.writeIntArrayField(dest, 8, defaultMode);
        ParcelDecoder.writeIntArrayField(dest, 9, metered);
        ParcelDecoder.writeIntArrayField(dest, 10, roaming);
        ParcelDecoder.writeLongArrayField(dest, 11, rxBytes);
        ParcelDecoder.writeLongArrayField(dest, 12, rxPackets);
        ParcelDecoder.writeLongArrayField(dest, 13, txBytes);
        ParcelDecoder.writeLongArrayField(dest, 14, txPackets);
        ParcelDecoder.writeLongArrayField(dest, 15, operations);
        ParcelDecoder.endObjectHeader(dest, start);
    }
}
