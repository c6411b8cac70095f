/*
 * Tracks device power-on spans per boot and per day, stores them, and uploads the finished ones.
 * init loads the stored spans off the main loop, then the main loop marks the module inited and
 * hooks into NTP sync. From then on, recordUptime runs on each sync and every five minutes after
 * each pass. It compares the current boot token with the stored one to tell a continuing boot, a
 * process restart and a new boot apart. It also splits spans at midnight, keeps at most 100 closed
 * spans, and starts one upload at a time once a screen is known.
 */
package com.dorsazo.server.report

import android.os.Build
import android.os.SystemClock
import android.util.Log
import app.util.TimeFormat
import com.umeng.analytics.MobclickAgent
import kotlinx.serialization.builtins.ListSerializer
import java.util.Calendar
import kotlin.math.absoluteValue
import app.callback.PolicyTask
import app.core.CallbackDispatcher
import app.core.ServerInfo
import app.job.FunctionTask
import app.binding.ParcelDecoder.Companion.hasLogger
import app.binding.ParcelDecoder.Companion.logDebug
import app.netcore.EngineBase
import app.netcore.NetCore
import app.net2.NetDeviceHelper
import app.netcore2.NtpManager
import app.runtime.AppGlobals
import app.runtime.BaseModule
import app.screen3.ScreenManager
import dorsazo.client.ClipBootToken
import dorsazo.client.KeyValueStore

class UptimeReporter: BaseModule() {
    companion object {
        /**
         * The instance is built on the first read of value and shared after that.
         */
        val uptimeLazy = lazy { UptimeReporter() }
    }

    /**
     * Span of the current boot, running from its start to the latest pass, and persisted under
     * report_uptime_onoff.
     */
    internal var lastUptime = Uptime.EMPTY
    /**
     * Closed spans, oldest first, capped at 100, and persisted under report_uptime_history.
     */
    internal val powerUptimes = ArrayList<Uptime>()
    private val calendar = Calendar.getInstance()
    private var uptimeTask: FunctionTask? = null
    /**
     * True until the first pass, so the server-reboot event goes out at most once per instance.
     */
    private var serverRebootPending = true
    internal var uploadJob: PolicyTask? = null
    private val settings = ClipBootToken.lazyToken.value
    private val scheduler = AppGlobals.getMainScope()
    internal val scope = KeyValueStore.lazyValue.value
    private val onPowerEventsUpdated = {

    }

    /**
     * Until initImpl's main-loop task runs, isInited is false, so earlier recordUptime calls
     * return at once.
     */
    override fun init() {
        AppGlobals.getWorkLoop().post(FunctionTask(::initImpl))
    }

    /**
     * Work loop: reads the spans kept by earlier runs, then on the main loop takes them, marks the
     * module inited and records the uptime on every NTP sync (NtpManager's tag-0 listeners), and
     * at once when the clock is already synced.
     */
    private fun initImpl() {
        // The store is read on the work loop, but the fields are only assigned in the main-loop
        // task below.
        val history = scope.get("report_uptime_history", scope.codec(ListSerializer(Uptime.serializer())))
        val last = scope.get("report_uptime_onoff", scope.codec(Uptime.serializer()))
        scheduler.post(FunctionTask {
            if (history != null) powerUptimes.addAll(history)
            if (last != null) lastUptime = last
            markInited()
            val ntp = NtpManager.getInstance()
            ntp.queue.add(TaggedValue(0, this))
            if (ntp.lastSyncInfo != null) recordUptime()
        })
    }

    /**
     * Returns early before init or while the wall clock is not plausible, so no span is built from
     * an unsynced time.
     */
    fun recordUptime() {
        if (!isInited) {
            return
        }
        val time = System.currentTimeMillis()
        if (!NetDeviceHelper.isPlausibleTime(time)) {
            return
        }
        // powerOnAt starts at local midnight of today; for example, 14:30 gives 00:00 of the same
        // day.
        calendar.timeInMillis = time
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        var powerOnAt = calendar.timeInMillis

        // wall-clock time at which the device booted
        val powerOnFixedAt = time - SystemClock.elapsedRealtime()

        val bootToken = (settings as ClipBootToken).token
        // A matching stored token means this pass is on the same boot as the stored span.
        if (lastUptime.bootToken.isNotEmpty() && lastUptime.bootToken == bootToken) {
            // The first pass on the same boot means the process restarted without a device reboot;
            // debug builds only log this.
            if (serverRebootPending) {
                serverRebootPending = false
                val umeng = UmengReporter.lazyValue.value
                if (AppGlobals.isDebug()) {
                    Log.e("report", "Umeng~ reportServerReboot in debug version")
                } else {
                    umeng.sendEvent("sys_warn_server_reboot", false, mapOf("model" to Build.MODEL, "version" to Build.VERSION.INCREMENTAL, "server_version" to ServerInfo.version))
                }
            }
            // The boot came before today's midnight, so today's span starts at midnight. For
            // example, a boot yesterday at 22:00 with a pass now at 08:00 gives powerOnAt = 00:00
            // today.
            if (powerOnFixedAt < powerOnAt) {
                // A stored start more than 5 s from today's midnight belongs to an earlier day.
                // That day is closed at 23:59:59.999 of its start date, and later passes the same
                // day differ by 0 and add nothing.
                if ((lastUptime.powerOnAt - powerOnAt).absoluteValue > 5000) {
                    val origLastUptime = lastUptime
                    // from last night
                    calendar.timeInMillis = origLastUptime.powerOnAt
                    calendar.set(Calendar.HOUR_OF_DAY, 23)
                    calendar.set(Calendar.MINUTE, 59)
                    calendar.set(Calendar.SECOND, 59)
                    calendar.set(Calendar.MILLISECOND, 999)
                    val powerOffAt = calendar.timeInMillis
                    lastUptime = Uptime(origLastUptime.powerOnAt, powerOffAt, origLastUptime.bootToken)
                    powerUptimes.add(lastUptime)
                    // Once the list passes 100 entries the oldest span is dropped.
                    if (powerUptimes.size > 100) {
                        powerUptimes.removeAt(0)
                    }
                    scope.put("report_uptime_history", scope.codec(ListSerializer(Uptime.serializer())), powerUptimes)
                }
            } else {
                // The boot was today, so the span starts at the real boot time.
                powerOnAt = powerOnFixedAt
            }
        } else {
            // A different or empty stored token is treated as a new boot.
            val s = "UptimeReport~ new boot at: ${TimeFormat.format(powerOnFixedAt)}, token: ${lastUptime.bootToken} vs $bootToken"
            if (hasLogger()) logDebug("report", s)
            val umeng = UmengReporter.lazyValue.value
            if (umeng.enabled) {
                if (hasLogger()) logDebug("report", "Umeng~ reportPowerOn")
                MobclickAgent.onEvent(umeng.context, "sys_power_on", mapOf("model" to Build.MODEL))
            }
            serverRebootPending = false
            // The previous boot's span, which ended at its last pass, moves to history; it is
            // skipped when no token was stored.
            if (lastUptime.bootToken.isNotEmpty()) {
                powerUptimes.add(lastUptime)
                if (powerUptimes.size > 100) {
                    powerUptimes.removeAt(0)
                }
                scope.put("report_uptime_history", scope.codec(ListSerializer(Uptime.serializer())), powerUptimes)
            }
            powerOnAt = powerOnFixedAt
        }

        // powerOffAt is the current time, so after a power loss the stored span ends at most about
        // five minutes early.
        lastUptime = Uptime(powerOnAt, time, bootToken)
        scope.put("report_uptime_onoff", scope.codec(Uptime.serializer()), lastUptime)
        // The pending timer is cancelled before a new one is set, so only one five-minute chain is
        // active.
        uptimeTask?.cancel()
        uptimeTask = FunctionTask(::recordUptime).apply { scheduler.postDelayed(this, 5 * 60_000L) }

        // Only one upload runs at a time. The callback (CallbackDispatcher kind 6) resets uploadJob
        // and drops the reported spans from the history. Before the screen is known the spans
        // stay kept and go with a later pass.
        val screen = ScreenManager.sharedLazy.value.currentScreen()
        if (powerUptimes.isNotEmpty() && uploadJob == null && screen != null) {
            val screenId = screen.id
            // A copy of the list is passed, so spans added later do not change this request.
            uploadJob = UptimeUploadRequest(screenId, powerUptimes.toList()).runRequest(CallbackDispatcher(6, this))
        }
    }
}
