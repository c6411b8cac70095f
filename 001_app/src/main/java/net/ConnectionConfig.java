package net;

import android.net.ProxyInfo;
import android.os.Parcel;
import android.os.Parcelable;

import app.binding.ParcelDecoder;
import app.parcel.ParcelCreators;

/**
 * The IP configuration of an ethernet or wifi connection. Fields: 1 assignment name, 2 phase-2
 * name, 3 static address values, 4 proxy (layout read by ParcelCreators kind 20).
 */
public final class ConnectionConfig implements Parcelable {
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<ConnectionConfig> CREATOR = (Parcelable.Creator) new ParcelCreators(20);

    public IpAssignment ipAssignment;
    public PhaseTwoType phase2;
    public IpAddressConfig ipConfig;
    public ProxyInfo proxy;

    public ConnectionConfig() {
        this(IpAssignment.UNASSIGNED, null);
    }

    /**
     * An empty config for the parcel reader to fill.
     */
    public ConnectionConfig(int unused) {
    }

    public ConnectionConfig(IpAssignment ipAssignment, IpAddressConfig ipConfig) {
        this.ipAssignment = ipAssignment;
        this.ipConfig = ipConfig;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = ParcelDecoder.beginObjectHeader(dest, 20293);
        ParcelDecoder.writeStringField(dest, 1, ipAssignment == null ? null : ipAssignment.name());
        ParcelDecoder.writeStringField(dest, 2, phase2 == null ? null : phase2.name());
        ParcelDecoder.writeParcelableField(dest, 3, ipConfig, flags);
        ParcelDecoder.writeParcelableField(dest, 4, proxy, flags);
        ParcelDecoder.endObjectHeader(dest, start);
    }

    @Override
    public String toString() {
        return "ConnectionConfig{" + ipAssignment + ", " + ipConfig + (proxy == null ? "" : ", proxy=" + proxy) + '}';
    }
}
