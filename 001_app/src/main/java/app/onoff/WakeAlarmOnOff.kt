/*
 * Manages wake scheduling on one model: the wake time is set by broadcasting a request and read
 * back from the RTC wakealarm sysfs file. The two directions share no state, so getNextBootTime
 * reports only what that file contains.
 */
package app.onoff

import android.content.Intent
import android.os.Build
import android.os.SystemClock
import app.binding.ParcelDecoder
import app.util.StringFormat
import app.pkg2.AppUtils
import app.runtime.AppGlobals

class WakeAlarmOnOff(name: String?) : BaseOnOff(name) {
    override fun getDescription(): String? {
        return "model == Dorsazo_S905_g9x"
    }

    override fun isSupported(): Boolean {
        return Build.MODEL == "Dorsazo_S905_g9x"
    }

    override fun getNextBootTime(): Long {
        val content = AppUtils.readFileText("/sys/class/rtc/rtc0/wakealarm")
        if (content != null) {
            ParcelDecoder.logWarning("OnOffImpl", "getNextBootTime read: $content")
            try {
                // Whitespace such as a trailing newline is trimmed first; a non-numeric value
                // throws, is ignored, and the method returns 0.
                val value = content.trim().toLong()
                ParcelDecoder.logWarning("OnOffImpl", StringFormat.describeTime(value, "getNextBootTime read2: "))
                // The alarm value is stored relative to a fixed offset in seconds
                if (value > 444983355L) {
                    // Values at or below the offset return 0; the offset plus 60 gives 60,000 ms.
                    return (value - 444983355) * 1000
                }
            } catch (ignore: Throwable) {
            }
        }
        return 0
    }

    override fun setNextBootTime(utcTime: Long) {
        val intent = Intent("com.android.settings.action.REQUEST_POWER_ON")
        intent.putExtra("when", utcTime)
        AppGlobals.getAppContext().sendBroadcast(intent)
        SystemClock.sleep(100)
    }
}
