/*
 * Holds a clock offset, an accuracy and a source, and can be written as JSON or as a
 * numbered-field Parcel. now() adds the offset to elapsed realtime to give the synced time, diff()
 * compares that with the wall clock, and toDebugLog() reports both.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import android.os.SystemClock
import androidx.annotation.Keep
import dorsazo.client.SafeParcelable
import kotlinx.serialization.Serializable
import app.network2.NetworkHelper
import app.data.ParcelCreator
import app.binding.ParcelDecoder as ParcelWriter

@Keep
@Serializable
data class TimeSyncInfo(
    val offset: Long = 0,
    val accuracy: Long = 0,
    val source: String = "",
) : SafeParcelable() {
    // Not part of equals/hashCode/toString, but still serialized
    val syncUptime: Long = SystemClock.uptimeMillis()

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Fields are written as numbered entries inside an object header
        val header = ParcelWriter.beginHeader(dest, 20293)
        ParcelWriter.writeFieldHeader(dest, 1, 8)
        dest.writeLong(offset)
        ParcelWriter.writeFieldHeader(dest, 2, 8)
        dest.writeLong(accuracy)
        ParcelWriter.writeString(dest, 3, source)
        ParcelWriter.finishHeader(dest, header)
    }

    fun now(): Long {
        return SystemClock.elapsedRealtime() + offset
    }

    /**
     * Example: elapsedRealtime 10000 plus offset 990000 gives now() of 1000000, so a wall clock of
     * 1000250 yields 250.
     */
    fun diff(): Long {
        return System.currentTimeMillis() - now()
    }

    fun toDebugLog(): String {
        return "TimeSyncInfo{time=${NetworkHelper.formatTime(now())}(${now()}), accuracy=${accuracy}ms, diff=${diff()}ms}"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TimeSyncInfo> = ParcelCreator(22)
    }
}
