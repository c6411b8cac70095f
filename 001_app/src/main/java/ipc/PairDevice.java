package ipc;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelCreators;

/**
 * A device paired for wireless adb: its name, id and address.
 */
public final class PairDevice implements Parcelable {
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<PairDevice> CREATOR = (Parcelable.Creator) new ParcelCreators(15);

    public String name;
    public String guid;
    public String address;
    public boolean connected;

    public PairDevice(Parcel in) {
        name = in.readString();
        guid = in.readString();
        address = in.readString();
        connected = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(guid);
        dest.writeString(address);
        dest.writeInt(connected ? 1 : 0);
    }

    @Override
    public String toString() {
        return "PairDevice{name=" + name + ", guid=" + guid + ", address=" + address + ", connected=" + connected + '}';
    }
}
