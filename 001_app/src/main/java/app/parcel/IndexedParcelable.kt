package app.parcel

import android.os.Parcel
import android.os.Parcelable

/**
 * A value with its position in a list (ParcelCreators kind 0): the value is written first with
 * Parcel.writeValue, then the index.
 */
class IndexedParcelable(parcel: Parcel) : Parcelable {
    @JvmField
    val value: Any? = parcel.readValue(IndexedParcelable::class.java.classLoader)

    @JvmField
    var index: Int = 0

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(value)
        dest.writeInt(index)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Any> = ParcelCreators(0)
    }
}
