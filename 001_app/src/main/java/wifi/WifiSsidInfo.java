package wifi;

import android.os.Parcel;
import android.os.Parcelable;
import app.binding.ParcelDecoder;
import app.parcel.ParcelCreators;

/**
 * One network of a wifi scan (layout read by ParcelCreators kind 25): name, bssid, network id,
 * signal, link speed and when it was seen.
 */
public final class WifiSsidInfo implements Parcelable {
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<WifiSsidInfo> CREATOR = (Parcelable.Creator) new ParcelCreators(25);

    public WifiSsid ssid;
    public String text;
    public String bssid;
    public String networkId;
    public int rssi;
    public int linkSpeed;
    public long timestamp;

    @Override
    public String toString() {
        return "WifiSsidInfo{" + text + ", bssid=" + bssid + ", rssi=" + rssi + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = ParcelDecoder.beginObjectHeader(dest, 20293);
        ParcelDecoder.writeParcelableField(dest, 1, ssid, flags);
        ParcelDecoder.writeStringField(dest, 2, bssid);
        ParcelDecoder.writeStringField(dest, 3, networkId);
        ParcelDecoder.writeHeader(dest, 4, 4);
        dest.writeInt(rssi);
        ParcelDecoder.writeHeader(dest, 5, 4);
        dest.writeInt(linkSpeed);
        ParcelDecoder.writeHeader(dest, 6, 8);
        dest.writeLong(timestamp);
        ParcelDecoder.endObjectHeader(dest, start);
    }
}
