package wifi;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelCreators;

import java.nio.charset.StandardCharsets;

/**
 * The raw bytes of a wifi network name; toString gives the UTF-8 text, or "<unknown ssid>" when
 * there are none.
 */
public final class WifiSsid implements Parcelable {
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<WifiSsid> CREATOR = (Parcelable.Creator) new ParcelCreators(29);

    public final byte[] bytes;

    public WifiSsid(byte[] bytes) {
        this.bytes = bytes;
    }

    public WifiSsid(Parcel in) {
        bytes = in.createByteArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(bytes);
    }

    @Override
    public String toString() {
        if (bytes == null || bytes.length == 0) {
            return "<unknown ssid>";
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
