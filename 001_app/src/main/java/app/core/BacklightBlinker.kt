package app.core

import android.os.Build
import app.network2.Version
import app.job.FunctionTask
import app.recovery.MethodRef
import app.runtime.AppGlobals
import app.runtime.BaseModule
import jalbevia.JalbeViaManagerHolder
import app.util4.ByteUtils
import app.binding.ParcelDecoder

object BacklightBlinker : BaseModule() {

    var blinkOn = false

    /**
     * Drives LED 0 from blinkOn. While the IM session is up (ImManager state 5), LED 1 stays on
     * instead of blinking.
     */
    fun blink2() {
        try {
            val manager = JalbeViaManagerHolder.manager
            manager.setLedPowerCtrl(0, if (blinkOn) 1 else 0)
            if (ParcelDecoder.getConfig().state == 5) {
                manager.setLedPowerCtrl(1, 1)
            } else {
                manager.setLedPowerCtrl(1, if (blinkOn) 1 else 0)
            }
        } catch (_: Throwable) {
            // ignore
        }

        // The next step is posted one second later even if the LED calls threw. Flipping blinkOn
        // afterwards makes the next call set the opposite state.
        AppGlobals.getMainScope().postDelayed(FunctionTask(MethodRef(0, this, BacklightBlinker::class.java, "blink", "blink()V", 0, 15)), 1000L)
        blinkOn = !blinkOn
    }

    override fun init() {
        // Only the Dorsazo_T982 model blinks. Every other model returns here.
        if (Build.MODEL != "Dorsazo_T982") {
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logWarning("T982Binker", null, "Non 982 device, stop blink...", null)
            }
            return
        }

        val versionName = Build.VERSION.INCREMENTAL
        val current = ByteUtils.parsePathData(versionName)
        val manager = JalbeViaManagerHolder.manager
        val minVersion: Version = ByteUtils.parsePathData("1.2.1.39")
        if (current.compareVersion(minVersion) < 0) {
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logWarning("T982Binker", null, "Low version rom[$current], disable blink...", null)
            }
            manager.setBacklight(100)
            manager.setLedPowerCtrl(1, 1)
            return
        }

        val level = manager.getBacklight()
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logWarning("T982Binker", null, "Try to restore backlight[$level]...", null)
        }
        // A backlight level of 5 or lower is raised to 100 with LED 1 on before blinking starts.
        if (level <= 5) {
            manager.setBacklight(100)
            manager.setLedPowerCtrl(1, 1)
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logWarning("T982Binker", null, "Try to restore backlight...", null)
            }
        }
        blink2()
    }
}
