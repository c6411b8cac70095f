package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.binding.ParcelDecoder;

/**
 * Reading side of the SafeParcel format as 002's parcelables call it; the work is done by
 * ParcelDecoder's SafeParcel readers. A field header holds the field id in its low 16 bits.
 */
public final class ArrayJoiner {
    private ArrayJoiner() {
    }

    /** Thrown when the fields read did not end exactly at the object's end. */
    public static final class ParcelReadException extends RuntimeException {
        public ParcelReadException(int end, Parcel parcel) {
            super("Overread allowed size end=" + end + ", position=" + parcel.dataPosition());
        }
    }

    /** Reads the object header; returns the position just past the object. */
    public static int validateHeader(Parcel parcel) {
        return ParcelDecoder.readObjectHeader(parcel);
    }

    public static int readHeader(Parcel parcel) {
        return ParcelDecoder.readObjectHeader(parcel);
    }

    public static int readFieldHeader(Parcel parcel) {
        return parcel.readInt();
    }

    public static int getFieldId(int header) {
        return header & 0xffff;
    }

    public static <T extends Parcelable> T createParcelable(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        return ParcelDecoder.readParcelableField(parcel, header, creator);
    }

    public static <T extends Parcelable> T readParcelable(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        return ParcelDecoder.readParcelableField(parcel, header, creator);
    }

    public static int readInt(Parcel parcel, int header) {
        return ParcelDecoder.readIntField(parcel, header);
    }

    public static long readLong(Parcel parcel, int header) {
        return ParcelDecoder.readLongField(parcel, header);
    }

    public static String readString(Parcel parcel, int header) {
        return ParcelDecoder.readStringField(parcel, header);
    }

    public static void skipField(Parcel parcel, int header) {
        ParcelDecoder.skipField(parcel, header);
    }

    public static void skipUnknownField(Parcel parcel, int header) {
        ParcelDecoder.skipField(parcel, header);
    }
}
