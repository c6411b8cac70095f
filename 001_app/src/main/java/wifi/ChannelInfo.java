package wifi;

import android.os.Parcel;
import android.os.Parcelable;
import app.binding.ParcelDecoder;
import app.parcel.ParcelCreators;

/**
 * A wifi channel: its number (-1 unknown) and frequency in MHz (layout read by ParcelCreators kind
 * 27).
 */
public final class ChannelInfo implements Parcelable {
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<ChannelInfo> CREATOR = (Parcelable.Creator) new ParcelCreators(27);

    public int channel = -1;
    public int frequency;

    /**
     * An empty channel for the parcel reader to fill.
     */
    public ChannelInfo(int unused) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = ParcelDecoder.beginObjectHeader(dest, 20293);
        ParcelDecoder.writeHeader(dest, 1, 4);
        dest.writeInt(channel);
        ParcelDecoder.writeHeader(dest, 2, 4);
        dest.writeInt(frequency);
        ParcelDecoder.endObjectHeader(dest, start);
    }
}
