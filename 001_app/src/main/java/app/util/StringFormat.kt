package app.util

import ashy.earl.common.util.ListenerList
import ashy.earl.common.util.SnapshotIterator
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The string-building helpers the code calls under several names (StringFormat in app.text,
 * app.format, app.strings, text, format, strings, textformat, common, ...). The argument order
 * is value(s) first, then the literal pieces: concat(5, "size=") gives "size=5".
 */
object StringFormat {
    @JvmStatic
    fun concat(value: Any?, prefix: String?): String = prefix + value

    @JvmStatic
    fun concat(s: Any?, s1: Any?, s2: Any?, s3: Any?): String = StringBuilder().append(s).append(s1).append(s2).append(s3).toString()

    @JvmStatic
    fun withPrefix(value: Any?, prefix: String?): String = prefix + value

    @JvmStatic
    fun prefixed(value: Any?, prefix: String?): String = prefix + value

    /** wrapInt(1, "{\"enable\":", "}") gives "{\"enable\":1}". */
    @JvmStatic
    fun wrapInt(value: Int, prefix: String?, suffix: String?): String = prefix + value + suffix

    @JvmStatic
    fun longWithPrefix(value: Long, prefix: String?): String = prefix + value

    @JvmStatic
    fun describeTime(value: Any?, prefix: String?): String = prefix + value

    @JvmStatic
    fun concatStrings(s: Any?, s1: Any?, s2: Any?, s3: Any?): String = concat(s, s1, s2, s3)

    @JvmStatic
    fun concatParts(s: Any?, s1: Any?, s2: Any?, s3: Any?, s4: Any?): String =
        StringBuilder().append(s).append(s1).append(s2).append(s3).append(s4).toString()

    /** labeled(3, 2, "index: ", ", size: ") gives "index: 3, size: 2". */
    @JvmStatic
    fun labeled(first: Any?, second: Any?, label1: String?, label2: String?): String =
        StringBuilder().append(label1).append(first).append(label2).append(second).toString()

    @JvmStatic
    fun format(first: Any?, second: Any?, label1: String?, label2: String?): String = labeled(first, second, label1, label2)

    @JvmStatic
    fun format(builder: StringBuilder, s: Any?, s1: Any?, s2: Any?, s3: Any?): String =
        builder.append(s).append(s1).append(s2).append(s3).toString()

    @JvmStatic
    fun formatRotation(first: Int, second: Int, label1: String?, label2: String?): String = labeled(first, second, label1, label2)

    /** hourMinutePrefix(7, 30, "1,0,0,", ",", ",") gives "1,0,0,7,30,". */
    @JvmStatic
    fun hourMinutePrefix(hour: Int, minute: Int, prefix: String?, separator: String?, suffix: String?): String =
        StringBuilder().append(prefix).append(hour).append(separator).append(minute).append(suffix).toString()

    @JvmStatic
    fun finish(builder: StringBuilder, value: Any?, suffix: String?): String = builder.append(value).append(suffix).toString()

    @JvmStatic
    fun build(builder: StringBuilder, value: Any?, suffix: String?): String = finish(builder, value, suffix)

    @JvmStatic
    fun concatBuilder(builder: StringBuilder, value: Any?, suffix: String?): String = finish(builder, value, suffix)

    /** appendLong(StringBuilder(), "ms later", 20) gives "20ms later". */
    @JvmStatic
    fun appendLong(builder: StringBuilder, suffix: String?, value: Long): String = builder.append(value).append(suffix).toString()

    @JvmStatic
    fun startBuilder(s: Any?, s1: Any?, s2: Any?, s3: Any?, s4: Any?): StringBuilder =
        StringBuilder().append(s).append(s1).append(s2).append(s3).append(s4)

    /** startBuilderWithInts(1, 2, "update/", "/", "/") gives "update/1/2/". */
    @JvmStatic
    fun startBuilderWithInts(first: Int, second: Int, prefix: String?, separator: String?, suffix: String?): StringBuilder =
        StringBuilder().append(prefix).append(first).append(separator).append(second).append(suffix)

    /** The name of an A/B update engine status (android.os.UpdateEngine.UpdateStatusConstants). */
    @JvmStatic
    fun stateName(state: Int): String = when (state) {
        0 -> "IDLE"
        1 -> "CHECKING_FOR_UPDATE"
        2 -> "UPDATE_AVAILABLE"
        3 -> "DOWNLOADING"
        4 -> "VERIFYING"
        5 -> "FINALIZING"
        6 -> "UPDATED_NEED_REBOOT"
        7 -> "REPORTING_ERROR_EVENT"
        8 -> "ATTEMPTING_ROLLBACK"
        9 -> "DISABLED"
        else -> "unknow-$state"
    }

    /** A snapshot iterator over the listeners (the second argument is the same list). */
    @JvmStatic
    fun <T> iterate(list: ListenerList<T>, owner: Any?): SnapshotIterator<T> = SnapshotIterator(list)

    @JvmStatic
    fun <T> iteratorOf(list: ListenerList<T>, owner: Any?): SnapshotIterator<T> = SnapshotIterator(list)

    /** Over any other collection: an iterator over a copy, so the collection may change meanwhile. */
    @JvmStatic
    fun <T> iterate(items: Iterable<T>, owner: Any?): Iterator<T> = items.toList().iterator()

    @JvmStatic
    fun stringToInt(text: String?): Int? = text?.trim()?.toIntOrNull()

    @JvmStatic
    fun stringToLong(text: String?): Long? = text?.trim()?.toLongOrNull()

    /**
     * The ISO-8601 style formats TextUtil parses with: 1 date, 2 date-time with zone, 3 date-time
     * with millis and zone, 4 time, 5 time with zone, 6 time with millis, 7 time with millis and
     * zone; anything else gives date-time.
     */
    @JvmStatic
    fun createDateFormat(kind: Int): DateFormat = SimpleDateFormat(
        when (kind) {
            1 -> "yyyy-MM-dd"
            2 -> "yyyy-MM-dd'T'HH:mm:ssXXX"
            3 -> "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
            4 -> "HH:mm:ss"
            5 -> "HH:mm:ssXXX"
            6 -> "HH:mm:ss.SSS"
            7 -> "HH:mm:ss.SSSXXX"
            else -> "yyyy-MM-dd'T'HH:mm:ss"
        },
        Locale.US,
    )
}
