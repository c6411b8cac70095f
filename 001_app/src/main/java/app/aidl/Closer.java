package app.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Parcel helpers of the generated AIDL classes: a typed object travels as a presence int (0 for
 * null, 1 followed by the object), a typed list as its size (-1 for null) and each element so.
 */
public final class Closer {
    private Closer() {
    }

    public static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
        if (parcel.readInt() != 0) {
            return creator.createFromParcel(parcel);
        }
        return null;
    }

    public static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
        return readTypedObject(parcel, creator);
    }

    public static <T> T readFrom(Parcel parcel, Parcelable.Creator<T> creator) {
        return readTypedObject(parcel, creator);
    }

    public static void writeTo(Parcel parcel, Parcelable value) {
        writeTypedObject(parcel, value);
    }

    public static void writeTypedObject(Parcel parcel, Parcelable value, int flags) {
        writeParcelable(parcel, value, flags);
    }

    /** Like writeTypedParcelable, with the caller's write flags. */
    public static void writeParcelable(Parcel parcel, Parcelable value, int flags) {
        if (value != null) {
            parcel.writeInt(1);
            value.writeToParcel(parcel, flags);
        } else {
            parcel.writeInt(0);
        }
    }

    public static void writeTypedObject(Parcel parcel, Parcelable value) {
        writeTypedParcelable(parcel, value);
    }

    public static void writeTypedParcelable(Parcel parcel, Parcelable value) {
        if (value != null) {
            parcel.writeInt(1);
            value.writeToParcel(parcel, 0);
        } else {
            parcel.writeInt(0);
        }
    }

    public static void writeTypedList(Parcel parcel, List<? extends Parcelable> list) {
        if (list == null) {
            parcel.writeInt(-1);
            return;
        }
        int size = list.size();
        parcel.writeInt(size);
        for (int i = 0; i < size; i++) {
            writeTypedParcelable(parcel, list.get(i));
        }
    }
}
