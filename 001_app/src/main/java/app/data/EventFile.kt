/*
 * Pairs a string key with an optional file descriptor and writes both into a Parcel as fields 1
 * and 2 of one object.
 */
package app.data

import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import dorsazo.client.SafeParcelable
import app.binding.ParcelDecoder as ParcelWriter

data class EventFile(val key: String, val file: ParcelFileDescriptor?) : SafeParcelable() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val start = ParcelWriter.beginObject(dest, 20293)
        ParcelWriter.writeString(dest, 1, key)
        // The descriptor may be null, and it is written with flags 0 rather than the flags the
        // caller passed in.
        ParcelWriter.writeParcelable(dest, 2, file, 0)
        ParcelWriter.finishObject(dest, start)
    }
    
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EventFile> = ParcelCreator(9)
    }
}
