package app.tunnel.service;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelCreators;

import java.util.Arrays;

/**
 * What a client hands TunnelService to open one tunnel: the proxy to connect to, the local port to
 * forward from, the shared secret and the forward rules, as TunnelNative.startTunnel takes them.
 */
public class TunnelConfig implements Parcelable {
    public static final Parcelable.Creator<TunnelConfig> CREATOR = (Parcelable.Creator) new ParcelCreators(11);
    public final String proxyAddress;
    public final String localPort;
    public final String secretKey;
    public final String[] forwardRules;

    public TunnelConfig(String proxyAddress, String localPort, String secretKey, String[] forwardRules) {
        this.proxyAddress = proxyAddress == null ? "" : proxyAddress;
        this.localPort = localPort == null ? "" : localPort;
        this.secretKey = secretKey == null ? "" : secretKey;
        this.forwardRules = forwardRules == null ? new String[0] : forwardRules;
    }

    /** Reads in the order writeToParcel writes. */
    public TunnelConfig(Parcel parcel) {
        this(parcel.readString(), parcel.readString(), parcel.readString(), parcel.createStringArray());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(proxyAddress);
        parcel.writeString(localPort);
        parcel.writeString(secretKey);
        parcel.writeStringArray(forwardRules);
    }

    /** Tunnels are keyed by their local port: one tunnel per port. */
    public String key() {
        return localPort;
    }

    @Override
    public String toString() {
        // The secret is never logged.
        return "TunnelConfig{proxy=" + proxyAddress + ", localPort=" + localPort + ", rules="
                + Arrays.toString(forwardRules) + "}";
    }
}
