/*
 * Carries a numeric error reason and a message, parcelled as int field 1 followed by string field
 * 2 inside one object.
 */
package app.data

import android.os.Parcel
import android.os.Parcelable
import dorsazo.client.SafeParcelable
import app.binding.ParcelDecoder as ParcelWriter

data class FatalError(
    val reason: Int,
    val msg: String
) : SafeParcelable() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val start = ParcelWriter.beginObject(dest, 20293)
        ParcelWriter.writeFieldHeader(dest, 1, 4)
        dest.writeInt(reason)
        ParcelWriter.writeString(dest, 2, msg)
        ParcelWriter.finishObject(dest, start)
    }
    
    companion object {
        /**
         * EMPTY is one shared instance with reason 0 and an empty message; because this is a data
         * class, any FatalError(0, "") equals it.
         */
        val EMPTY = FatalError(0, "")
        
        @JvmField
        val CREATOR: Parcelable.Creator<FatalError> = ParcelCreator(10)
    }
}
