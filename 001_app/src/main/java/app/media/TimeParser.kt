package app.media

import app.net2.NetDeviceHelper
import java.util.Calendar
import java.util.Locale

/**
 * Time text helpers shared by the consoles and the schedules: parsing "yyyy-MM-dd" and "HH:mm[:ss]"
 * into a Calendar, and formatting times and durations for logs and command output.
 */
object TimeParser {
    /** Shared calendar; callers that use it lock on TimeParser::class.java. */
    @JvmField
    val calendar: Calendar = Calendar.getInstance()

    /** Reads "HH:mm" or "HH:mm:ss" starting at [start] into [cal]; false leaves [cal] untouched. */
    @JvmStatic
    fun parseTime(start: Int, text: String, cal: Calendar): Boolean = NetDeviceHelper.parseTimeInto(start, text, cal)

    /** Reads "yyyy-MM-dd" from the start of [text] into [cal]. */
    @JvmStatic
    fun parseDate(text: String, cal: Calendar): Boolean = NetDeviceHelper.parseDateInto(text, cal)

    /** Same as [parseTime]: one time of day. */
    @JvmStatic
    fun matchSingle(start: Int, text: String, cal: Calendar): Boolean = parseTime(start, text, cal)

    /** The date half of "yyyy-MM-dd_HH:mm". */
    @JvmStatic
    fun matchRange(text: String, cal: Calendar): Boolean = parseDate(text, cal)

    /** yyyy/MM/dd-HH:mm:ss.SSS */
    @JvmStatic
    fun format(time: Long): String = synchronized(TimeParser::class.java) {
        calendar.timeInMillis = time
        String.format(
            Locale.CHINA, "%04d/%02d/%02d-%02d:%02d:%02d.%03d",
            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
            calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND),
            calendar.get(Calendar.MILLISECOND)
        )
    }

    /** yyyy/MM/dd-HH:mm:ss */
    @JvmStatic
    fun formatTime(time: Long): String = synchronized(TimeParser::class.java) {
        calendar.timeInMillis = time
        String.format(
            Locale.CHINA, "%04d/%02d/%02d-%02d:%02d:%02d",
            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
            calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)
        )
    }

    @JvmStatic
    fun formatDateTime(time: Long): String = formatTime(time)

    /** A span of milliseconds as "1d 2h 3m 4s 5ms", leading zero units left out. */
    @JvmStatic
    fun formatDuration(duration: Long): String {
        if (duration < 0) return "-" + formatDuration(-duration)
        val days = duration / 86_400_000L
        val hours = duration / 3_600_000L % 24
        val minutes = duration / 60_000L % 60
        val seconds = duration / 1000L % 60
        val millis = duration % 1000
        val sb = StringBuilder()
        if (days > 0) sb.append(days).append("d ")
        if (sb.isNotEmpty() || hours > 0) sb.append(hours).append("h ")
        if (sb.isNotEmpty() || minutes > 0) sb.append(minutes).append("m ")
        if (sb.isNotEmpty() || seconds > 0) sb.append(seconds).append("s ")
        sb.append(millis).append("ms")
        return sb.toString()
    }
}
