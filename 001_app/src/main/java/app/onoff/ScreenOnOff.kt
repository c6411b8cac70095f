/*
 * Imitates power off and on for any device by switching the screen off and later forcing a reboot
 * at the wake time. setNextBootTime records the time and calls schedulePowerOn. schedulePowerOn
 * cancels any pending task, holds a partial wake lock and posts mockPowerOn on the main scope
 * after the remaining delay. powerOff switches the screen off only when a wake time is set, and
 * calls schedulePowerOn on every path. mockPowerOn releases the wake lock on every branch and
 * marks a reboot when the screen is off, unless the model is Nexus 5.
 */
package app.onoff

import adb.PowerManagerModule
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import app.binding.ParcelDecoder
import app.job.FunctionTask
import app.media.TimeParser
import app.runtime.AppGlobals
import app.util4.Helpers
import sorting.ActionBuilder

class ScreenOnOff : BaseOnOff("关屏实现开关机") {
    /**
     * Kept so that a new schedule can cancel the pending mockPowerOn task before posting another.
     */
    private var scheduledTask: FunctionTask? = null
    private val powerManager: PowerManager
    /**
     * A partial wake lock keeps the CPU running while a task is pending; null means none is held.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var nextBootTime: Long = 0

    init {
        powerManager = Helpers.getSystemService("power")
    }

    override fun getDescription(): String? {
        return "Support all device."
    }

    override fun isSupported(): Boolean {
        return true
    }

    override fun powerOff() {
        if (powerManager.isScreenOn) {
            // With no wake time the screen stays on; schedulePowerOn then sees 0 and calls
            // mockPowerOn at once, which only releases the wake lock because the screen is on.
            if (nextBootTime <= 0) {
                ParcelDecoder.logVerbose("OnOffImpl", "Power on time not setup, ignore power off.")
                schedulePowerOn()
                return
            }
            ParcelDecoder.logWarning("OnOffImpl", "Turn screen off")
            ActionBuilder.screenOnKeeper().setKeepOn("FallbackOnOff-off", false, false)
            if (Build.MODEL.contains("st-tx3288-ah-00")
                || Build.MODEL == "st-tx3188-01") {
                val intent = Intent("com.android.ostar.power.off")
                AppGlobals.getAppContext().sendBroadcast(intent)
                ParcelDecoder.logWarning("OnOffImpl", "Tx3288 screen off case")
            } else {
                PowerManagerModule.getInstance().goToSleep(SystemClock.uptimeMillis())
            }
        } else {
            ParcelDecoder.logWarning("OnOffImpl", "Screen already off")
        }

        schedulePowerOn()
    }

    override fun getNextBootTime(): Long {
        return nextBootTime
    }

    override fun setNextBootTime(utcTime: Long) {
        ParcelDecoder.logVerbose("OnOffImpl", "setNextBootTime, utcTime: " + TimeParser.format(utcTime))
        nextBootTime = utcTime
        schedulePowerOn()
    }

    private fun updateWakeLock(newValue: Boolean) {
        val curValue = wakeLock
        if (newValue) {
            // A lock is acquired only when none is held, so repeated schedules don't stack wake
            // locks; clearing the field on release lets the next acquire create a fresh one.
            if (curValue == null) {
                val pm = Helpers.getSystemService<PowerManager>("power")
                val acquired = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Server:TimedPowerOn")
                acquired.acquire()
                wakeLock = acquired
            }
        } else if (curValue != null) {
            curValue.release()
            wakeLock = null
        }
    }

    private fun mockPowerOn() {
        if (powerManager.isScreenOn) {
            ParcelDecoder.logVerbose("OnOffImpl", "mockPowerOn, already screen on")
            updateWakeLock(false)
        } else if (Build.MODEL == "Nexus 5") {
            ParcelDecoder.logVerbose("OnOffImpl", "mockPowerOn, just ignore")
            updateWakeLock(false)
        } else {
            ParcelDecoder.logVerbose("OnOffImpl", "mockPowerOn, just reboot")
            OnOffManager.instance.markReboot("mockPowerOn")
            ActionBuilder.messageCallback?.onMessage("mockPowerOn")
            updateWakeLock(false)
        }

    }

    private fun schedulePowerOn() {
        // The previous task is cancelled and dropped before any new one is posted.
        scheduledTask?.cancel()
        scheduledTask = null

        val timeLeft = nextBootTime
        if (timeLeft <= 0) {
            mockPowerOn()
            ParcelDecoder.logVerbose("OnOffImpl", "schedulePowerOn canceled")
            return
        }

        // A wake time 90,000 ms from now gives remaining = 90000 and logs "90s"; a time already
        // passed, for example after a clock change, calls mockPowerOn at once instead of posting a
        // negative delay.
        val remaining = timeLeft - System.currentTimeMillis()
        if (remaining <= 0) {
            ParcelDecoder.logVerbose("OnOffImpl", "schedulePowerOn ignored, may be time changed?")
            mockPowerOn()
            return
        }

        // The lock is taken before posting and released inside mockPowerOn, so it covers the whole
        // wait.
        updateWakeLock(true)
        val task = FunctionTask { mockPowerOn() }
        AppGlobals.getMainScope().postDelayed(task, remaining)
        scheduledTask = task
        ParcelDecoder.logVerbose("OnOffImpl", "schedulePowerOn, mockPowerOn after " + remaining / 1000 + "s")
    }
}
