package app.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Wall-clock times (ms since the epoch) as log text, in the device's time zone. */
object TimeFormat {
    /** For example "2024-05-01 08:30:00". */
    @JvmStatic
    fun format(timeMillis: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(timeMillis))

    /** With milliseconds, for example "2024-05-01 08:30:00.123". */
    @JvmStatic
    fun formatLongTime(timeMillis: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(timeMillis))
}
