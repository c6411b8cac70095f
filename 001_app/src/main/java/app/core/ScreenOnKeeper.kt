/*
 * Watches for the screen going off and, while keeping is active, turns it back on and records each
 * occurrence. init posts a first recheck to the main scope. setKeepOn switches between two modes.
 * In active mode it listens for screen broadcasts and drops this keeper's wifi and wake lock
 * holds; in stopped mode the receiver is removed and both holds are taken. Each recheck that finds
 * the screen off appends an OffRecord naming a timestamped zip, persists the newest 10 records,
 * briefly wakes the screen on the background scope and schedules itself again in 20 seconds.
 */
package app.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import app.binding.ParcelDecoder as LogUtil
import app.job.FunctionArgTask
import app.job.FunctionTask
import app.runtime.AppGlobals
import app.runtime.BaseModule
import app.media.OfflineImporter
import app.media.TimeParser
import dorsazo.client.KeyValueStore
import kotlinx.serialization.builtins.ListSerializer
import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

class ScreenOnKeeper : BaseModule() {
    /**
     * Oldest first and capped at 10 by recheckScreenOff; ScreenKeeperCommand reads it directly.
     */
    val history = ArrayList<OffRecord>()
    private val store = KeyValueStore.instance
    private var keepOn = false
    /**
     * The pending delayed recheck; it is cancelled at the start of each recheck and when the
     * screen turns on.
     */
    private var recheckTask : FunctionTask? = null
    /**
     * Holds the reason given when keeping was turned off, which makes every recheck return early;
     * it is cleared when keeping is turned on.
     */
    var stopReason = ""
        private set
    override fun init() {
        AppGlobals.getMainScope().post(FunctionTask {
            recheckScreenOff(null)
        })
    }

    fun setKeepOn(reason: String, seton: Boolean, persist: Boolean) {
        // keepOn starts false, so a first call with false returns here, and unregisterReceiver is
        // only reached after registerReceiver has run.
        if (keepOn == seton) {
            return
        }
        keepOn = seton
        LogUtil.warning("ScreenOnKeeper") { "keepOn changed: $keepOn, reason: $reason" }
        if (persist) {
            store.write("screenoff_keepon", keepOn.toString())
        }

        // Cancels any queued recheck; turning on starts a fresh one below, and turning off leaves
        // none.
        recheckTask?.cancel()

        if (seton) {
            stopReason = ""
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_SCREEN_ON)
            filter.addAction(Intent.ACTION_SCREEN_OFF)
            AppGlobals.getAppContext().registerReceiver(screenReceiver, filter)
            // With stopReason now cleared, this recheck starts the 20-second loop if the screen is
            // already off.
            recheckScreenOff(null)
            // Drop this keeper's wifi lock hold and release the system lock once nobody holds it
            val wifiHolder = WifiLockHolder.instance
            // The removal and the system lock release both run under the holder's monitor, so code
            // synchronized on the same instance sees both steps or neither.
            synchronized(wifiHolder) {
                LogUtil.warning("WifiLockHolder") {
                    "release for screen-off-wake-keeper, holders: ${wifiHolder.holders}"
                }
                wifiHolder.holders.remove("screen-off-wake-keeper")
                if (wifiHolder.holders.isEmpty()) {
                    val lock = wifiHolder.wifiLock
                    if (lock != null) {
                        LogUtil.warning("WifiLockHolder") { "release system wifi wakelock" }
                        // The lock is released only if it is still held, and the reference is
                        // cleared either way.
                        if (lock.isHeld) {
                            lock.release()
                        }
                        wifiHolder.wifiLock = null
                    }
                }
            }
            WakeLockHolder.FACTORY.value.release("screen-off-wake-keeper")
        } else {
            stopReason = reason
            AppGlobals.getAppContext().unregisterReceiver(screenReceiver)
            // Uses the same tag string as the release above, so acquire and release refer to the
            // same holder.
            WakeLockHolder.FACTORY.value.acquire("screen-off-wake-keeper")
            WifiLockHolder.instance.acquire()
        }
    }

    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Handling is posted to the main scope, where rechecks are scheduled as well.
            AppGlobals.getMainScope().post(FunctionTask {
                val action = intent.action
                if (action == Intent.ACTION_SCREEN_ON) {
                    LogUtil.warning("ScreenOnKeeper") { "Screen on, stop recheck..." }
                    if (recheckTask != null) {
                        recheckTask?.cancel()
                        recheckTask = null
                    }
                } else if (action == Intent.ACTION_SCREEN_OFF) {
                    LogUtil.warning("ScreenOnKeeper") { "Screen off, do recheck after next offline finished." }
                    // Posted again rather than run inline; passing false skips the isScreenOn
                    // query.
                    AppGlobals.getMainScope().post(FunctionTask {
                        recheckScreenOff(false)
                    })
                }
            })
        }
    }

    /** A screen on/off broadcast (SystemEventReceiver kind 2): the known state is rechecked. */
    fun recheckScreen(on: Boolean) = recheckScreenOff(on)

    /**
     * A null argument reads the live PowerManager state; recheckScreen passes the broadcast's
     * state instead.
     */
    fun recheckScreenOff(inis: Boolean? = null) {
        recheckTask?.cancel()
        val pmgr = AppGlobals.getAppContext().getSystemService(Context.POWER_SERVICE) as PowerManager
        val iS = inis ?: pmgr.isScreenOn
        // This check comes after the cancel, so a stopped keeper also loses any pending recheck.
        if (stopReason.isNotEmpty()) {
            LogUtil.warning("ScreenOnKeeper") { "recheckScreen ignored by $stopReason" }
            return
        }
        if (iS) {
            LogUtil.warning("ScreenOnKeeper") { "Already screen on, stop recheck..." }
            recheckTask = null
            return
        }

        // A negative lastOfflineTime is written to the record as unknown uptime.
        val (lastOfflineTime, topWindow) = OfflineImporter.importOfflineInput()
        val nameTime = System.currentTimeMillis()
        // TimeParser.calendar is shared, so it is set and read while holding the TimeParser class
        // lock.
        val date = synchronized(TimeParser::class.java) {
            val cal = TimeParser.calendar
            cal.timeInMillis = nameTime
            String.format(Locale.CHINA, "%04d-%02d-%02d_%02d-%02d-%02d.%03d", cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND))
        }
        val fpath = "screenoff_$date.zip"
        val f = File(AppGlobals.getAppContext().filesDir, fpath)
        // now is read separately from nameTime, so the record's time can trail the time in the
        // file name slightly.
        val now = System.currentTimeMillis()
        val r = OffRecord(now, "topWindow: $topWindow, uptime: ${if (lastOfflineTime < 0) "unknown" else
            "${TimeParser.formatDuration(lastOfflineTime)}(${TimeParser.formatTime(now)})" }", f.name)
        history.add(r)
        // Keeps only the 10 newest records: an 11th record evicts index 0.
        while (history.size > 10) {
            history.removeAt(0)
        }
        val lst = ListSerializer(OffRecord.serializer())
        // The whole list is rewritten under screenoff_history on every off event.
        store.writeObject("screenoff_history", store.adapter(lst), history)
        // The wake-up runs on the background scope while the next recheck is queued on the main
        // scope.
        AppGlobals.getBgScope().post(FunctionArgTask(::collectLogAndTurnOn, f))
        val task = FunctionTask(::recheckScreenOff)
        // The delayed run passes no argument, so it reads the live screen state and adds another
        // record and wake-up if the screen is still off.
        AppGlobals.getMainScope().postDelayed(task, 20000L)
        recheckTask = task
    }

    private fun collectLogAndTurnOn(logFile: File) {
        LogUtil.warning("ScreenOnKeeper") { "turn screen on, log: ${logFile.name}" }
        val pmgr = AppGlobals.getAppContext().getSystemService(Context.POWER_SERVICE) as PowerManager
        @Suppress("DEPRECATION")
        val wakeLock = pmgr.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "ScreenOnKeeper:turnOn")
        // SCREEN_BRIGHT_WAKE_LOCK together with ACQUIRE_CAUSES_WAKEUP turns the screen on, and the
        // 1000 ms timeout releases the lock without a further call.
        wakeLock.acquire(1000L)
    }

    companion object {
        val instance by lazy {
            ScreenOnKeeper()
        }
    }
}
