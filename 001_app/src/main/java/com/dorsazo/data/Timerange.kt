/*
 * Represents a start and end in epoch milliseconds, tagged with a repeat mode, and can be written
 * as JSON or as a numbered-field Parcel. Equality and hashing use all three fields. toString
 * renders the range according to its mode through companion formatters. Those formatters share one
 * Calendar and lock the companion, so concurrent calls cannot overwrite each other's time before
 * the fields are read.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import dorsazo.client.SafeParcelable
import java.util.Calendar
import java.util.Locale
import kotlinx.serialization.Serializable
import app.data.ParcelCreator
import app.binding.ParcelDecoder as ParcelWriter

@Serializable
class Timerange(
    val start: Long = 0L,
    val end: Long = 0L,
    val mode: String = ""
) : SafeParcelable() {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Fields are written as numbered entries inside an object header
        val header = ParcelWriter.beginHeader(dest, 20293)
        ParcelWriter.writeFieldHeader(dest, 1, 8)
        dest.writeLong(start)
        ParcelWriter.writeFieldHeader(dest, 2, 8)
        dest.writeLong(end)
        ParcelWriter.writeString(dest, 3, mode)
        ParcelWriter.finishHeader(dest, header)
    }

    /**
     * Example: start 1 and end 2 give (1*31+2)*31 = 1023 before mode's hash is added.
     */
    override fun hashCode() = (start.hashCode() * 31 + end.hashCode()) * 31 + mode.hashCode()

    override fun equals(other: Any?) = this === other || (
            other is Timerange && 
            start == other.start && 
            end == other.end && 
            mode == other.mode)

    override fun toString(): String {
        // Unknown modes fall through to the full date-time form prefixed by the mode name;
        // next-boot ignores both times.
        return when {
            mode == "next-boot" -> "next-boot"
            mode == "single" -> {
                "single-[${formatDateTime(start)} ~ ${formatDateTime(end)}]"
            }
            mode == "every-day" -> {
                "everyday-[${formatTime(start)} ~ ${formatTime(end)}]"
            }
            mode == "every-week" -> {
                // Takes the same companion lock as the formatters. DAY_OF_WEEK runs from Sunday 1
                // to Saturday 7, so (d+6)%7 maps Sunday to 0, Monday to 1 and Saturday to 6.
                val day = synchronized(Companion) {
                    calendar.timeInMillis = start
                    (calendar.get(Calendar.DAY_OF_WEEK) + 6) % 7
                }
                val time_s = formatTime(start)
                val time_e = formatTime(end)
                "week-$day-[$time_s ~ $time_e]"
            }
            else -> "$mode-[${formatDateTime(start)} ~ ${formatDateTime(end)}]"
        }
    }

    companion object {
        private val calendar = Calendar.getInstance()
        /**
         * A single every-day range used as the default list.
         */
        val defaults = listOf(
            Timerange(
                start = 1514736000000L,
                end = 1514822399000L,
                mode = "every-day",
            )
        )
        private fun formatTime(v: Long): String = synchronized(this) {
            calendar.timeInMillis = v
            String.format(
                Locale.CHINA, "%02d:%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)
            )
        }

        /**
         * Calendar months start at 0, so 1 is added for display.
         */
        private fun formatDateTime(v: Long): String = synchronized(this) {
            calendar.timeInMillis = v
            String.format(
                Locale.CHINA, "%04d/%02d/%02d-%02d:%02d:%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)
            )
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Timerange> = ParcelCreator(23)
    }
}
