/*
 * Holds a named list of on/off time windows and builds those windows from text schedules.
 * OnOff.parse reads a start string and an end string for one of five modes: day, week, month, year
 * or absolute range. It works in the Shanghai zone, stores both ends as epoch milliseconds and
 * throws IllegalArgumentException on any bad input. Each OnOff gives out a RangeEntry through
 * RangeSource and a cached text description for toString. Both classes can be serialized with
 * kotlinx.serialization, or written to a Parcel as records with numbered fields, with the windows
 * nested as a list.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.data.ParcelCreator
import app.net2.NetDeviceHelper
import app.range.RangeEntry
import app.range.RangeSource
import app.range.TimeRules
import dorsazo.client.SafeParcelable as ParcelableBase
import java.util.Calendar
import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import parcel.beginObjectHeader
import parcel.endObjectHeader
import parcel.writeFieldHeader
import parcel.writeParcelableList
import parcel.writeStringField

@Keep
@Serializable
data class OnOffs(
    val source: String = "",
    val list: List<OnOff> = emptyList()
) : ParcelableBase() {
    companion object {
        val EMPTY = OnOffs()

        @JvmField
        val CREATOR: Parcelable.Creator<OnOffs> = ParcelCreator(16)
    }

    /**
     * One window: start and end in epoch milliseconds, mode 1 to 5 (default 5) choosing how they
     * are read and printed, and the on flag stored as given.
     */
    @Serializable
    class OnOff(
        val start: Long = 0,
        val end: Long = 0,
        val mode: Int = 5,
        val on: Boolean = true
    ) : ParcelableBase(), RangeSource {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<OnOff> = ParcelCreator(15)
            private val EMPTY = OnOff()

            /**
             * Every bad piece of input ends in IllegalArgumentException naming the mode or the
             * rejected string; nothing returns a partial window.
             */
            @Throws(IllegalArgumentException::class)
            fun parse(mode: Int, start: String, end: String, on: Boolean): OnOff {
                var beginTs: Long = 0
                var endTs: Long = 0
                // One Calendar, made at the current time, serves both ends. Fields that no step
                // below sets keep today's values, and whatever the start parse left in it is still
                // there when end is parsed.
                val temp = Calendar.getInstance(TimeRules.ShanghaiZone)
                when (mode) {
                    1 -> {
                        // parseTimeInto reports a bad string by returning false; offset 0 here
                        // means the time starts at the first character.
                        if (!NetDeviceHelper.parseTimeInto(0, start, temp)) {
                            throw IllegalArgumentException("Wrong start format: $start")
                        }
                        beginTs = temp.timeInMillis
                        if (!NetDeviceHelper.parseTimeInto(0, end, temp)) {
                            throw IllegalArgumentException("Wrong end format: $end")
                        }
                        endTs = temp.timeInMillis
                    }
                    2 -> {
                        // The weekday is the first character and must be 1 to 7; an empty or
                        // non-numeric start also throws here.
                        val dayOfWeek: Int = (try {
                            start.substring(0, 1).toInt()
                        } catch (t: Throwable) {
                            throw IllegalArgumentException("Wrong week format: $start")
                        }).also { dayOfWeek ->
                            if (dayOfWeek < 1 || dayOfWeek > 7) {
                                throw IllegalArgumentException("Wrong week format: $start")
                            }
                        }
                        // Maps 1..7 onto Calendar numbering, where Sunday is 1: 1 becomes 2
                        // (MONDAY), 6 becomes 7 (SATURDAY), 7 becomes 1 (SUNDAY).
                        val pickDayOfWeek = dayOfWeek % 7 + 1
                        if (!NetDeviceHelper.parseTimeInto(2, start, temp)) {
                            throw IllegalArgumentException("Wrong start format: $start")
                        }
                        // The weekday is set after the time is parsed. end gets start's weekday
                        // again, because only start's first character is read.
                        temp[Calendar.DAY_OF_WEEK] = pickDayOfWeek
                        beginTs = temp.timeInMillis
                        if (!NetDeviceHelper.parseTimeInto(2, end, temp)) {
                            throw IllegalArgumentException("Wrong end format: $end")
                        }
                        temp[Calendar.DAY_OF_WEEK] = pickDayOfWeek
                        endTs = temp.timeInMillis
                    }
                    3 -> {
                        // "d,HH:mm" with d 1-31 (the onoff command's every-month form).
                        val dayOfMonth: Int = (try {
                            start.substringBefore(',').toInt()
                        } catch (t: Throwable) {
                            throw IllegalArgumentException("Wrong day format: $start")
                        }).also { dayOfMonth ->
                            if (dayOfMonth < 1 || dayOfMonth > 31) {
                                throw IllegalArgumentException("Wrong day format: $start")
                            }
                        }
                        // indexOf(',') + 1 points just past the comma, or to 0 when there is no
                        // comma.
                        if (!NetDeviceHelper.parseTimeInto(start.indexOf(',') + 1, start, temp)) {
                            throw IllegalArgumentException("Wrong start format: $start")
                        }
                        temp[Calendar.DATE] = dayOfMonth
                        beginTs = temp.timeInMillis
                        if (!NetDeviceHelper.parseTimeInto(end.indexOf(',') + 1, end, temp)) {
                            throw IllegalArgumentException("Wrong end format: $end")
                        }
                        // end's own day part is never read, so both ends use start's day of the
                        // month.
                        temp[Calendar.DATE] = dayOfMonth
                        endTs = temp.timeInMillis
                    }
                    4 -> {
                        // Month comes from characters 0-1 and day from characters 3-4; the
                        // character between them is not checked. A short or non-numeric start
                        // leaves the array empty, so both values become -1 and fail the range
                        // checks below.
                        val pickDateArray: IntArray = try {
                            intArrayOf(
                                start.substring(0, 2).toInt(),
                                start.substring(3, 5).toInt()
                            )
                        } catch (t: Throwable) {
                            IntArray(0)
                        }
                        val pickMonth = pickDateArray.getOrElse(0) { -1 }
                        val pickDay = pickDateArray.getOrElse(1) { -1 }
                        temp[Calendar.MILLISECOND] = 0
                        if (pickMonth < 1 || pickMonth > 12) {
                            throw IllegalArgumentException("Wrong start format: $start")
                        }
                        // The largest day of the picked month in any year, so 02-29 stays valid.
                        val maxDayOfMonth = intArrayOf(31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)[pickMonth - 1]
                        if (pickDay < 1 || pickDay > maxDayOfMonth) {
                            throw IllegalArgumentException("Wrong start format: $start")
                        }
                        // Calendar months are zero-based, so input 12 is stored as 11.
                        temp[Calendar.MONTH] = pickMonth - 1
                        temp[Calendar.DATE] = pickDay

                        if (!NetDeviceHelper.parseTimeInto(6, start, temp)) {
                            throw IllegalArgumentException("Wrong start format: $start")
                        }
                        beginTs = temp.timeInMillis
                        // Month and day are set only from start's text, and end's time part is
                        // read from offset 6.
                        if (!NetDeviceHelper.parseTimeInto(6, end, temp)) {
                            throw IllegalArgumentException("Wrong end format: $end")
                        }
                        endTs = temp.timeInMillis
                    }
                    5 -> {
                        // The date is parsed first, then the time from offset 11; the || stops
                        // early, so a bad date skips the time parse.
                        if (!NetDeviceHelper.parseDateInto(start, temp)
                            || !NetDeviceHelper.parseTimeInto(11, start, temp)
                        ) {
                            throw IllegalArgumentException("Wrong start format: $start")
                        }
                        beginTs = temp.timeInMillis
                        if (!NetDeviceHelper.parseDateInto(end, temp)
                            || !NetDeviceHelper.parseTimeInto(11, end, temp)
                        ) {
                            throw IllegalArgumentException("Wrong end format: $end")
                        }
                        endTs = temp.timeInMillis
                    }
                    else -> {
                        // Any mode outside 1..5 is rejected.
                        throw IllegalArgumentException("Wrong mode: $mode")
                    }
                }
                return OnOff(start = beginTs, end = endTs, mode = mode, on = on)
            }

            /**
             * Each formatter first overwrites temp's time, so one Calendar can be reused across
             * calls. Locale.CHINA keeps the number formatting independent of the device locale.
             */
            fun formatDateTime(time: Long, temp: Calendar): String {
                temp.timeInMillis = time
                val month = temp[Calendar.MONTH] + 1
                val date = temp[Calendar.DATE]
                val year = temp[Calendar.YEAR]
                val hour = temp[Calendar.HOUR_OF_DAY]
                val minute = temp[Calendar.MINUTE]
                val second = temp[Calendar.SECOND]
                return String.format(Locale.CHINA, "%04d/%02d/%02d-%02d:%02d:%02d", year, month, date, hour, minute, second)
            }

            fun formatTime(time: Long, temp: Calendar): String {
                temp.timeInMillis = time
                return String.format(
                    Locale.CHINA, "%02d:%02d:%02d",
                    temp[Calendar.HOUR_OF_DAY],
                    temp[Calendar.MINUTE],
                    temp[Calendar.SECOND],
                )
            }

            fun formatDate(time: Long, temp: Calendar): String {
                temp.timeInMillis = time
                return String.format(
                    Locale.CHINA, "%02d/%02d",
                    temp[Calendar.MONTH] + 1,
                    temp[Calendar.DATE],
                )
            }
        }

        /**
         * Built once from the constructor values and kept out of serialization; getEntry returns
         * this same instance.
         */
        @Transient
        val rangeEntry = RangeEntry(mode, start, end)

        @Transient
        val description = lazy {
            val temp = Calendar.getInstance(TimeRules.ShanghaiZone)
            when (mode) {
                1 -> "[day] " + formatTime(start, temp) + " - " + formatTime(end, temp)
                2 -> "[week] " + formatTime(start, temp) + " - " + formatTime(end, temp)
                3 -> "[month] " + formatTime(start, temp) + " - " + formatTime(end, temp)
                4 -> "[year] " + formatDate(start, temp) + ", " + formatTime(start, temp) +
                    " - " + formatDate(end, temp) + ", " + formatTime(end, temp)
                5 -> "[range] " + formatDateTime(start, temp) + " - " + formatDateTime(end, temp)
                else -> "no mode"
            }
        }

        override fun getEntry(): RangeEntry = rangeEntry

        override fun toString(): String = description.value

        override fun writeToParcel(dest: Parcel, flag: Int) {
            // Writes a header, then each field as id plus byte size (8 for the longs, 4 for the
            // ints) followed by its value; on goes out as 1 or 0. The value from beginObjectHeader
            // must be passed back to endObjectHeader to close the record.
            val size = dest.beginObjectHeader(20293)
            dest.writeFieldHeader(1, 8)
            dest.writeLong(start)
            dest.writeFieldHeader(2, 8)
            dest.writeLong(end)
            dest.writeFieldHeader(3, 4)
            dest.writeInt(mode)
            dest.writeFieldHeader(4, 4)
            dest.writeInt(if (on) 1 else 0)
            dest.endObjectHeader(size)
        }

        /**
         * Folds each long as Long.hashCode does and the flag as Boolean.hashCode does (1231/1237),
         * over the same four fields that equals compares, so equal windows hash alike.
         */
        override fun hashCode(): Int {
            var result = (start xor (start ushr 32)).toInt()
            result = 31 * result + (end xor (end ushr 32)).toInt()
            result = 31 * result + mode
            result = 31 * result + if (on) 1231 else 1237
            return result
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is OnOff) return false
            if (start != other.start) return false
            if (end != other.end) return false
            if (mode != other.mode) return false
            if (on != other.on) return false
            return true
        }
    }

    /**
     * Compares source and the windows in order, so two lists holding the same windows in a
     * different order are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OnOffs) return false
        return this.source == other.source && this.list == other.list
    }

    /**
     * source is written as field 1 and the window list as field 2, inside one header/end pair.
     */
    override fun writeToParcel(dest: Parcel, flag: Int) {
        val size = dest.beginObjectHeader(20293)
        dest.writeStringField(1, source)
        dest.writeParcelableList(2, list, flag)
        dest.endObjectHeader(size)
    }
}
