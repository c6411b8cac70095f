/*
 * Schedules the next power-on for three board families chosen by the constructor's variant number.
 * Each of 0, 1 and any other value picks its own display name, model test, time zone and way of
 * handing the wake time to the firmware. Variant 0 writes a colon-separated timestamp to an RTC
 * device node, variant 1 broadcasts an hour:minute power time, and the others broadcast a
 * comma-separated boot message. Every path stores the requested time in nextBootTime, and
 * getNextBootTime returns that value without reading anything back from hardware. The single
 * calendar field is overwritten on each call.
 */
package app.onoff

import android.content.Intent
import android.os.Build
import app.binding.ParcelDecoder
import app.util.StringFormat
import app.runtime.AppGlobals
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class MultiModelOnOff(private val variant: Int) : BaseOnOff(
    when (variant) {
        1 -> "吉卡3399"
        2 -> "数拓3368"
        else -> "吉卡3288"
    }
) {
    private var nextBootTime: Long = 0
    // Variants 1 and 2 convert in the Asia/Shanghai zone, so the fields they send are wall-clock
    // time there; variant 0 and any other value use UTC.
    private val calendar: Calendar = Calendar.getInstance(TimeZone.getTimeZone(
        when (variant) {
            0 -> "UTC"
            1, 2 -> "Asia/Shanghai"
            else -> "UTC"
        }
    ))

    override fun getDescription(): String? {
        return when (variant) {
            0 -> "model.in(dorsazo-jk3288-c)"
            1 -> "model.in(rk3399-all, st-jk3399-01)"
            else -> "model.contains(tx3368box)"
        }
    }

    override fun isSupported(): Boolean {
        return when (variant) {
            // Variants 0 and 1 each accept two exact model strings, while every other variant
            // matches any model that contains the marker text.
            0 -> Build.MODEL == "dorsazo-jk3288-c" || Build.MODEL == "st-bd3128-01"
            1 -> Build.MODEL == "rk3399-all" || Build.MODEL == "st-jk3399-01"
            else -> Build.MODEL.contains("tx3368box")
        }
    }

    override fun getNextBootTime(): Long {
        return nextBootTime
    }

    override fun setNextBootTime(utcTime: Long) {
        when (variant) {
            0 -> {
                // The value is stored before the write, so getNextBootTime still reports it when
                // the device write fails.
                nextBootTime = utcTime
                calendar.setTimeInMillis(utcTime)
                // Calendar months run 0–11, so the +1 makes March print as 03; every field is
                // zero-padded, which gives a fixed 19-character string.
                val msg = String.format(
                    Locale.CHINA,
                    "%04d:%02d:%02d:%02d:%02d:%02d",
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DATE),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND)
                )
                ParcelDecoder.logWarning("OnOffImpl", "write[/dev/rtc_hym8563]: \"" + msg + "\"")
                var output: FileOutputStream? = null
                try {
                    // An IOException from either opening or writing is swallowed, and only the
                    // warning logged above remains.
                    output = FileOutputStream("/dev/rtc_hym8563")
                    output.write(msg.toByteArray())
                } catch (e: IOException) {
                    // silently fail
                } finally {
                    // Runs whether or not the write succeeded, and receives null when the open
                    // threw.
                    ParcelDecoder.closeQuietly(output)
                }
            }
            1 -> {
                nextBootTime = utcTime
                // Zero means no wake time, and then the power time sent is 00:00; in both branches
                // the shut time is fixed at 23:59 and effective is false.
                if (utcTime == 0L) {
                    val intent = Intent("com.ubox.auto_power_shut")
                    intent.putExtra("shut_time", "23:59")
                    intent.putExtra("power_time", "00:00")
                    intent.putExtra("effective", false)
                    AppGlobals.getAppContext().sendBroadcast(intent)
                } else {
                    calendar.setTimeInMillis(utcTime)
                    val intent = Intent("com.ubox.auto_power_shut")
                    intent.putExtra("shut_time", "23:59")
                    // Only the hour and minute in the Shanghai zone are sent, so the date part of
                    // utcTime is dropped; for example, 01:30 UTC becomes "09:30".
                    intent.putExtra("power_time", String.format(Locale.CHINA, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)))
                    intent.putExtra("effective", false)
                    AppGlobals.getAppContext().sendBroadcast(intent)
                }
            }
            else -> {
                nextBootTime = utcTime
                if (utcTime == 0L) {
                    // With no wake time, a point seven days ahead is used instead: 7 * 24 * 60 *
                    // 60 * 1000 = 604,800,000 ms.
                    calendar.setTimeInMillis(System.currentTimeMillis() + 7L * 24 * 60 * 60 * 1000)
                } else {
                    calendar.setTimeInMillis(utcTime)
                }
                // Calendar.HOUR_OF_DAY is the 24-hour value (0–23), and month is sent zero-based here,
                // unlike variant 0.
                val hour = calendar.get(Calendar.HOUR_OF_DAY)
                val minute = calendar.get(Calendar.MINUTE)
                val year = calendar.get(Calendar.YEAR)
                val month = calendar.get(Calendar.MONTH)
                val day = calendar.get(Calendar.DATE)
                // hourMinutePrefix receives the hour, the minute, a "1,0,0," prefix and two comma
                // separators; year, month and day are then appended to its result, separated by
                // commas.
                val message = StringBuilder(StringFormat.hourMinutePrefix(hour, minute, "1,0,0,", ",", ","))
                    .append(year).append(",").append(month).append(",").append(day).toString()
                val intent = Intent("com.example.jt.boottime")
                intent.putExtra("message", message)
                AppGlobals.getAppContext().sendBroadcast(intent)
            }
        }
    }
}
