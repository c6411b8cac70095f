/*
 * Records one screen-fetch event as a type string, a message and a time, and writes them into a
 * Parcel as fields 1 to 3, with the time as an 8-byte long.
 */
package app.data

import android.os.Parcel
import android.os.Parcelable
import android.os.SystemClock
import dorsazo.client.SafeParcelable
import app.binding.ParcelDecoder as ParcelWriter

/**
 * The time default is SystemClock.uptimeMillis(), the milliseconds since boot excluding deep
 * sleep, read each time an instance is built; EMPTY reads it only once, when the companion is
 * initialised.
 */
data class ScreenFetchState(
    val type: String = "",
    val msg: String = "",
    val time: Long = SystemClock.uptimeMillis()
) : SafeParcelable() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val start = ParcelWriter.beginObject(dest, 20293)
        ParcelWriter.writeString(dest, 1, type)
        ParcelWriter.writeString(dest, 2, msg)
        ParcelWriter.writeFieldHeader(dest, 3, 8)
        dest.writeLong(time)
        ParcelWriter.finishObject(dest, start)
    }
    
    companion object {
        val EMPTY = ScreenFetchState()
        @JvmField
        val CREATOR: Parcelable.Creator<ScreenFetchState> = ParcelCreator(18)
    }
}
