/*
 * Parcelable base whose helpers write fields as id-tagged entries through ParcelDecoder.
 */
package dorsazo.client

import android.os.Parcel
import android.os.Parcelable
import app.binding.ParcelDecoder
import functions.BuilderAction

abstract class SafeParcelable : Parcelable {

    companion object

    /**
     * The writes made by action are wrapped in an object header started with id 20293. The
     * position returned by beginObjectHeader is handed to endObjectHeader to close it, so every
     * field must be written inside action.
     */
    fun writeTo(dest: Parcel, action: BuilderAction) {
        val i = ParcelDecoder.beginObjectHeader(dest, 20293)
        action.invoke(dest)
        ParcelDecoder.endObjectHeader(dest, i)
    }

    /**
     * 0 reports no special objects, such as file descriptors, in the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    fun <T : Parcelable> Parcel.writeParcelable(id: Int, parcelable: T?, flags: Int = 0) {
        ParcelDecoder.writeParcelableField(this, id, parcelable, flags)
    }

    fun Parcel.writeSafeBoolean(id: Int, value: Boolean) {
        // Fixed-size fields record their byte size next to the id: 4 for boolean and int, 8 for
        // double and long. A boolean is stored as the int 1 or 0.
        ParcelDecoder.writeCompactInt(this, id, 4)
        writeInt(if (value) 1 else 0)
    }

    fun Parcel.writeSafeDouble(id: Int, value: Double) {
        ParcelDecoder.writeCompactInt(this, id, 8)
        writeDouble(value)
    }

    fun Parcel.writeSafeInt(id: Int, value: Int) {
        ParcelDecoder.writeCompactInt(this, id, 4)
        writeInt(value)
    }

    fun Parcel.writeSafeLong(id: Int, value: Long) {
        ParcelDecoder.writeCompactInt(this, id, 8)
        writeLong(value)
    }

    fun <T : Parcelable> Parcel.writeSafeParcelableList(id: Int, list: List<T>?, flags: Int = 0) {
        ParcelDecoder.writeParcelableList(this, id, list, flags)
    }

    fun Parcel.writeSafeString(id: Int, value: String?) {
        ParcelDecoder.writeStringField(this, id, value)
    }

    fun Parcel.writeSafeStringArray(id: Int, values: Array<String>?) {
        ParcelDecoder.writeStringArrayField(this, id, values)
    }

    fun Parcel.writeSafeStringList(id: Int, list: List<String>?) {
        // A null list writes nothing, so the field is absent; an empty list still writes a header.
        if (list == null) {
            return
        }
        // The header takes the field id, and the returned start position closes it after the list
        // is written.
        val start = ParcelDecoder.beginObjectHeader(this, id)
        writeStringList(list)
        ParcelDecoder.endObjectHeader(this, start)
    }

    fun Parcel.writeSafeStringStringMap(id: Int, value: Map<String, String>) {
        ParcelDecoder.writeStringMap(this, id, value)
    }

}
