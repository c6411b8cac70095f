package parcel;

import android.os.Parcelable;

/** A Parcelable written in the SafeParcel format (tagged fields inside an object header). */
public interface TaggedParcelable extends Parcelable {
}
