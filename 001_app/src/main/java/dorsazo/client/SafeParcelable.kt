package dorsazo.client

import android.os.Parcel
import android.os.Parcelable
import app.binding.ParcelDecoder
import functions.BuilderAction

abstract class SafeParcelable : Parcelable {

    companion object

    fun writeTo(dest: Parcel, action: BuilderAction) {
        // The whole object is wrapped in one header; endObjectHeader needs the position returned
        // here.
        val i = ParcelDecoder.beginObjectHeader(dest, 20293)
        action.invoke(dest)
        ParcelDecoder.endObjectHeader(dest, i)
    }

    override fun describeContents(): Int {
        return 0
    }

    fun <T : Parcelable> Parcel.writeParcelable(i: Int, parcelable: T?, i2: Int = 0) {
        ParcelDecoder.writeParcelableField(this, i, parcelable, i2)
    }

    fun Parcel.writeSafeBoolean(i: Int, z: Boolean) {
        // Field header with a 4-byte size, then the value as 1 or 0.
        ParcelDecoder.writeCompactInt(this, i, 4)
        writeInt(if (z) 1 else 0)
    }

    fun Parcel.writeSafeDouble(i: Int, d: Double) {
        // Doubles and longs declare an 8-byte size.
        ParcelDecoder.writeCompactInt(this, i, 8)
        writeDouble(d)
    }

    fun Parcel.writeSafeInt(i: Int, i3: Int) {
        ParcelDecoder.writeCompactInt(this, i, 4)
        writeInt(i3)
    }

    fun Parcel.writeSafeLong(i: Int, j: Long) {
        ParcelDecoder.writeCompactInt(this, i, 8)
        writeLong(j)
    }

    fun <T : Parcelable> Parcel.writeSafeParcelableList(i: Int, list: List<T>?, i2: Int = 0) {
        ParcelDecoder.writeParcelableList(this, i, list, i2)
    }

    fun Parcel.writeSafeString(i: Int, str: String?) {
        ParcelDecoder.writeStringField(this, i, str)
    }

    fun Parcel.writeSafeStringArray(i: Int, strArr: Array<String>?) {
        ParcelDecoder.writeStringArrayField(this, i, strArr)
    }

    fun Parcel.writeSafeStringList(i: Int, list: List<String>?) {
        // A null list writes nothing, so the field is absent from the parcel.
        if (list == null) {
            return
        }
        // The start position must be handed back to endObjectHeader to close this field.
        val start = ParcelDecoder.beginObjectHeader(this, i)
        writeStringList(list)
        ParcelDecoder.endObjectHeader(this, start)
    }

    fun Parcel.writeSafeStringStringMap(i: Int, value: Map<String, String>) {
        ParcelDecoder.writeStringMap(this, i, value)
    }

}
