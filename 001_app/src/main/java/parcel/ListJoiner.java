package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.binding.ParcelDecoder;

/**
 * Writing side of the SafeParcel format as 002's parcelables call it; the work is done by
 * ParcelDecoder's SafeParcel writers. A null string or parcelable writes no field at all.
 */
public final class ListJoiner {
    private ListJoiner() {
    }

    /** Starts the object; finishHeader needs the position returned. */
    public static int beginHeader(Parcel parcel) {
        return ParcelDecoder.beginObjectHeader(parcel, 20293);
    }

    public static void finishHeader(Parcel parcel, int start) {
        ParcelDecoder.endObjectHeader(parcel, start);
    }

    public static void writeParcelable(Parcel parcel, int id, Parcelable value, int flags) {
        ParcelDecoder.writeParcelableField(parcel, id, value, flags);
    }

    public static void writeString(Parcel parcel, int id, String value) {
        ParcelDecoder.writeStringField(parcel, id, value);
    }

    public static void writeInt(Parcel parcel, int id, int value) {
        ParcelDecoder.writeHeader(parcel, id, 4);
        parcel.writeInt(value);
    }

    public static void writeLong(Parcel parcel, int id, long value) {
        ParcelDecoder.writeHeader(parcel, id, 8);
        parcel.writeLong(value);
    }
}
