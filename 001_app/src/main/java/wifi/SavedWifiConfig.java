package wifi;

import android.os.Parcel;
import android.os.Parcelable;
import app.binding.ParcelDecoder;
import app.parcel.ParcelCreators;
import java.util.BitSet;
import net.ConnectionConfig;

/**
 * A wifi network saved in the system, as the wifi module sends it (layout read by ParcelCreators
 * kind 26). The bit sets hold the allowed protocols, authentication algorithms and ciphers.
 */
public final class SavedWifiConfig implements Parcelable {
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<SavedWifiConfig> CREATOR = (Parcelable.Creator) new ParcelCreators(26);

    public int networkId = -1;
    public String ssid;
    public String psk;
    public String keyMgmt;
    public String[] names;
    public int priority;
    public boolean hidden;
    public BitSet allowedProtocols = new BitSet();
    public BitSet allowedAuthAlgorithms = new BitSet();
    public BitSet allowedGroupCiphers = new BitSet();
    public BitSet allowedPairwiseCiphers = new BitSet();
    public BitSet allowedGroupMgmtCiphers = new BitSet();
    public ChannelInfo channel;
    public ConnectionConfig connection;
    /** The access point a new config is meant for (the wifi console's -bssid); not sent to the module. */
    public String bssid;
    /**
     * Key management bits (WifiKeyMgmtNames) of a config built here; sent as keyMgmt, their names
     * separated by spaces, when keyMgmt is not set.
     */
    public BitSet allowedKeyManagement = new BitSet();

    public SavedWifiConfig() {
    }

    /**
     * An empty config for the parcel reader to fill.
     */
    public SavedWifiConfig(int unused) {
    }

    @Override
    public String toString() {
        return "SavedWifiConfig{id=" + networkId + ", ssid=" + ssid + ", keyMgmt=" + keyMgmt + ", hidden=" + hidden + '}';
    }

    /** The names of the set bits, separated by spaces; null when none is set. */
    public static String keyMgmtNames(BitSet bits) {
        if (bits == null || bits.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1)) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(i < WifiKeyMgmtNames.strings.length ? WifiKeyMgmtNames.strings[i] : "??");
        }
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = ParcelDecoder.beginObjectHeader(dest, 20293);
        ParcelDecoder.writeHeader(dest, 1, 4);
        dest.writeInt(networkId);
        ParcelDecoder.writeStringField(dest, 2, ssid);
        ParcelDecoder.writeStringField(dest, 3, psk);
        ParcelDecoder.writeStringField(dest, 4, keyMgmt != null ? keyMgmt : keyMgmtNames(allowedKeyManagement));
        ParcelDecoder.writeStringArrayField(dest, 5, names);
        ParcelDecoder.writeHeader(dest, 6, 4);
        dest.writeInt(priority);
        ParcelDecoder.writeHeader(dest, 7, 4);
        dest.writeInt(hidden ? 1 : 0);
        ParcelDecoder.writeByteArrayField(dest, 8, allowedProtocols == null ? null : allowedProtocols.toByteArray());
        ParcelDecoder.writeByteArrayField(dest, 9, allowedAuthAlgorithms == null ? null : allowedAuthAlgorithms.toByteArray());
        ParcelDecoder.writeByteArrayField(dest, 10, allowedGroupCiphers == null ? null : allowedGroupCiphers.toByteArray());
        ParcelDecoder.writeByteArrayField(dest, 11, allowedPairwiseCiphers == null ? null : allowedPairwiseCiphers.toByteArray());
        ParcelDecoder.writeByteArrayField(dest, 12, allowedGroupMgmtCiphers == null ? null : allowedGroupMgmtCiphers.toByteArray());
        ParcelDecoder.writeParcelableField(dest, 13, channel, flags);
        ParcelDecoder.writeParcelableField(dest, 14, connection, flags);
        ParcelDecoder.endObjectHeader(dest, start);
    }
}
