/*
 * Manages the wake alarm on one board model through the sysfs file /sys/rk808/rk808_alarm. Support
 * is decided once in init by listing that file through a shell and checking its owner and mode.
 * setNextBootTime writes a UTC time with dash separators, or the all-zero string to clear the
 * alarm. getNextBootTime reads the file back and parses it with the underscore pattern, returning
 * 0 for cleared, malformed or unparsable content.
 */
package app.onoff

import adb.FileModule
import adb.RuntimeModule
import android.os.Build
import app.binding.ParcelDecoder
import app.pkg2.AppUtils
import ipc.ParcelFileOutput
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class Rk808AlarmOnOff : BaseOnOff("灰度3288") {
    /**
     * Both formatters use a UTC calendar, so the written and parsed values are UTC fields with no
     * zone shift.
     */
    private val dateFormat: SimpleDateFormat
    private val underscoreFormat: SimpleDateFormat
    private val alarmWritable: Boolean

    init {
        dateFormat = SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.CHINA)
        dateFormat.setCalendar(Calendar.getInstance(TimeZone.getTimeZone("UTC")))
        underscoreFormat = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.CHINA)
        underscoreFormat.setCalendar(Calendar.getInstance(TimeZone.getTimeZone("UTC")))
        // The alarm file is only usable when the shell reports it as writable
        alarmWritable = if (Build.MODEL == "st-hd3288-01") {
            // The !! throws if runShell returns null, and that exception escapes the constructor
            // and so the selector's companion init on this model.
            val output = RuntimeModule.runShell("ls -la /sys/rk808/rk808_alarm")!!
            // Only these two exact listing prefixes count; any other owner or mode leaves the
            // class unsupported.
            output.startsWith("-rw-r--r-- system")
                || output.startsWith("-rw-rw-rw- root")
        } else {
            false
        }
    }

    override fun getDescription(): String? {
        return "model in (st-hd3288-01)"
    }

    override fun isSupported(): Boolean {
        return Build.MODEL == "st-hd3288-01" && alarmWritable
    }

    override fun getNextBootTime(): Long {
        val text = AppUtils.readFileText("/sys/rk808/rk808_alarm")
        // The clear marker written by setNextBootTime(0) reads back as 0.
        if (text == null || text == "0_0_0_0_0_0") {
            return 0
        }
        val parts = text.split("_")
        // Six parts match year, month, day, hour, minute and second in the underscore pattern;
        // content such as 1_2_3 gives three parts and returns 0.
        if (parts.size != 6) {
            ParcelDecoder.logVerbose("OnOffImpl", "getNextBootTime wrong content: " + parts)
            return 0
        }
        try {
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
            // failing; only failures such as non-numeric parts reach the catch.
            return underscoreFormat.parse(text).time
        } catch (e: Throwable) {
            ParcelDecoder.logVerbose("OnOffImpl", "Can't parse " + text)
        }
        return 0
    }

    override fun setNextBootTime(utcTime: Long) {
        if (utcTime == 0L) {
            ParcelDecoder.logWarning("OnOffImpl", "setNextBootTime write 0_0_0_0_0_0 to /sys/rk808/rk808_alarm")
            saveString("0_0_0_0_0_0")
        } else {
            // The dash pattern stops at minutes, so seconds are dropped; a time of 12:34:56 UTC
            // ends in -12-34.
            val formatted = dateFormat.format(utcTime)
            ParcelDecoder.logWarning("OnOffImpl", "setNextBootTime write " + formatted + " to /sys/rk808/rk808_alarm")
            saveString(formatted)
        }
    }

    private fun saveString(content: String) {
        // Open and write errors both land in error, so one log line reports either of them; a null
        // stream with no exception gets its own log.
        var error: IOException? = null
        var stream: ParcelFileOutput? = null
        try {
            stream = FileModule.getInstance().getFileInfo("/sys/rk808/rk808_alarm").open()
        } catch (ex: IOException) {
            error = ex
        }
        try {
            if (error == null) {
                if (stream != null) {
                    try {
                        stream.write(content.toByteArray())
                    } catch (ex: IOException) {
                        error = ex
                    }
                } else {
                    ParcelDecoder.logVerbose("OnOffImpl", "saveString failed, can't open stream: /sys/rk808/rk808_alarm")
                }
            }
            if (error != null) {
                ParcelDecoder.logVerbose("OnOffImpl", "saveString failed[/sys/rk808/rk808_alarm]: " + error)
            }
        } finally {
            // Runs on every path, including when the open failed and stream is still null.
            ParcelDecoder.closeQuietly(stream)
        }
    }
}
