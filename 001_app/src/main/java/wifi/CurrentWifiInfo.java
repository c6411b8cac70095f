package wifi;

import android.os.Parcel;
import android.os.Parcelable;
import app.binding.ParcelDecoder;
import app.parcel.ParcelCreators;
import android.net.wifi.SupplicantState;
import java.net.InetAddress;

/**
 * The current wifi connection as the wifi module reports it (layout read by ParcelCreators kind
 * 28).
 */
public final class CurrentWifiInfo implements Parcelable {
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<CurrentWifiInfo> CREATOR = (Parcelable.Creator) new ParcelCreators(28);

    public SupplicantState supplicantState = SupplicantState.UNINITIALIZED;
    public String bssid;
    public WifiSsid wifiSsid;
    public int networkId = -1;
    public boolean connected;
    public int rssi = -9999;
    public int linkSpeed = -1;
    public InetAddress ipAddress;
    public String macAddress;
    public boolean hidden;
    public String friendlyName;

    /**
     * The network name as text, "<unknown ssid>" when there is none.
     */
    public String getSsidString() {
        return wifiSsid == null ? "<unknown ssid>" : wifiSsid.toString();
    }

    @Override
    public String toString() {
        return "CurrentWifiInfo{ssid=" + getSsidString() + ", bssid=" + bssid + ", state=" + supplicantState
                + ", connected=" + connected + ", rssi=" + rssi + ", ip=" + ipAddress + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = ParcelDecoder.beginObjectHeader(dest, 20293);
        ParcelDecoder.writeStringField(dest, 1, supplicantState == null ? null : supplicantState.name());
        ParcelDecoder.writeStringField(dest, 2, bssid);
        ParcelDecoder.writeParcelableField(dest, 3, wifiSsid, flags);
        ParcelDecoder.writeHeader(dest, 4, 4);
        dest.writeInt(networkId);
        ParcelDecoder.writeHeader(dest, 5, 4);
        dest.writeInt(connected ? 1 : 0);
        ParcelDecoder.writeHeader(dest, 6, 4);
        dest.writeInt(rssi);
        ParcelDecoder.writeHeader(dest, 7, 4);
        dest.writeInt(linkSpeed);
        ParcelDecoder.writeByteArrayField(dest, 8, ipAddress == null ? null : ipAddress.getAddress());
        ParcelDecoder.writeStringField(dest, 9, macAddress);
        ParcelDecoder.writeHeader(dest, 10, 4);
        dest.writeInt(hidden ? 1 : 0);
        ParcelDecoder.writeStringField(dest, 11, friendlyName);
        ParcelDecoder.endObjectHeader(dest, start);
    }
}
