package net;

import android.os.Parcel;
import android.os.Parcelable;

import app.binding.ParcelDecoder;
import app.parcel.ParcelCreators;

import java.util.ArrayList;
import java.util.List;

/**
 * A traffic history in time buckets (the history queries). The field names are those
 * ParcelCreators kind 22 fills: timestamp is the bucket length, the seven arrays hold per bucket
 * its
 * start time (wifi), active time (mobile), rx bytes (roaming), rx packets (metered), tx bytes
 * (vpn),
 * tx packets (dun) and operations (oem); version is the bucket count and limit the total bytes.
 */
public final class NetworkFlags implements Parcelable {
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<NetworkFlags> CREATOR = (Parcelable.Creator) new ParcelCreators(22);

    public long timestamp;
    public long[] wifi;
    public long[] mobile;
    public long[] roaming;
    public long[] metered;
    public long[] vpn;
    public long[] dun;
    public long[] oem;
    public int version;
    public long limit;

    /**
     * One time bucket of the history.
     */
    public static final class Bucket {
        public long time;
        public long duration;
        public long rxBytes;
        public long rxPackets;
        public long txBytes;
        public long txPackets;
        public long operations;
    }

    private static long at(long[] values, int i) {
        return values == null || i >= values.length ? 0L : values[i];
    }

    public List<Bucket> buckets() {
        ArrayList<Bucket> list = new ArrayList<>(Math.max(version, 0));
        for (int i = 0; i < version; i++) {
            Bucket bucket = new Bucket();
            bucket.time = at(wifi, i);
            bucket.duration = timestamp;
            bucket.rxBytes = at(roaming, i);
            bucket.rxPackets = at(metered, i);
            bucket.txBytes = at(vpn, i);
            bucket.txPackets = at(dun, i);
            bucket.operations = at(oem, i);
            list.add(bucket);
        }
        return list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = ParcelDecoder.beginObjectHeader(dest, 20293);
        ParcelDecoder.writeHeader(dest, 1, 8);
        dest.writeLong(timestamp);
        ParcelDecoder.writeLongArrayField(dest, 2, wifi);
        ParcelDecoder.writeLongArrayField(dest, 3, mobile);
        ParcelDecoder.writeLongArrayField(dest, 4, roaming);
        ParcelDecoder.writeLongArrayField(dest, 5, metered);
        ParcelDecoder.writeLongArrayField(dest, 6, vpn);
        ParcelDecoder.writeLongArrayField(dest, 7, dun);
        ParcelDecoder.writeLongArrayField(dest, 8, oem);
        ParcelDecoder.writeHeader(dest, 9, 4);
        dest.writeInt(version);
        ParcelDecoder.writeHeader(dest, 10, 8);
        dest.writeLong(limit);
        ParcelDecoder.endObjectHeader(dest, start);
    }
}
