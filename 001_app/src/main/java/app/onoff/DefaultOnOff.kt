package app.onoff

import android.content.Intent
import android.os.SystemClock
import android.os.SystemProperties
import app.binding.ParcelDecoder
import app.runtime.AppGlobals

/**
 * Devices whose firmware declares the Dorsazo power-on service (ro.dorsazo.onoff=default): the
 * power-on time goes to the system by broadcast, and the firmware keeps it in
 * persist.sys.dorsazo.poweron (UTC millis).
 */
class DefaultOnOff : BaseOnOff("default") {
    override fun getDescription(): String? = "prop ro.dorsazo.onoff == default"

    override fun isSupported(): Boolean = SystemProperties.get("ro.dorsazo.onoff", "") == "default"

    override fun getNextBootTime(): Long = SystemProperties.getLong("persist.sys.dorsazo.poweron", 0L)

    override fun setNextBootTime(utcTime: Long) {
        ParcelDecoder.logWarning("OnOffImpl", "setNextBootTime: $utcTime")
        val intent = Intent("com.dorsazo.action.SET_POWER_ON")
        intent.putExtra("when", utcTime)
        AppGlobals.getAppContext().sendBroadcast(intent)
        // Gives the firmware a moment to store it before it is read back.
        SystemClock.sleep(100)
    }
}
