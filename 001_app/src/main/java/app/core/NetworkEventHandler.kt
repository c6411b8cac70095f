/*
 * Dispatches network connectivity callbacks to one module, chosen by the integer eventType given
 * at construction, and casts target to the type that branch expects. The branches cover a phone
 * state refresh, a trust-environment recheck, an ethernet config restore, an IM reconnect or
 * error, ethernet flap reporting, an NTP sync and, for any other value, a screen network update.
 * Only branch 4 keeps state across calls, in the disconnect and report times stored on the
 * tracker.
 */
package app.core

import android.os.Build
import android.os.SystemClock
import app.base.EventCallback
import app.binding.ParcelDecoder
import app.im.ImManager
import app.job.FunctionTask
import app.monitor.FlickTracker
import app.netcore2.NtpManager
import app.runtime.AppGlobals
import app.runtime.BaseModule
import app.screen3.ScreenManager
import com.dorsazo.server.report.ReportManager
import java.io.IOException

class NetworkEventHandler
    (private val target: BaseModule, private val eventType: Int) : EventCallback {
    override fun onEvent(ifaceName: String?, connected: Boolean) {
        // A target whose type does not match the cast in its branch throws ClassCastException at
        // that cast.
        when (this.eventType) {
            0 -> (target as PhoneManager).updateNetworkState()
            1 -> (target as TrustEnvManager).recheck(false)
            2 -> if (connected) {
                (target as EthConfigRestorer).restore()
            }
            3 -> {
                val im = target as ImManager
                // An error is reported only while a connection object exists, so a disconnect with
                // no open connection does nothing.
                if (!connected) {
                    if (im.connection != null) {
                        im.reportError(im.token, IOException("No network"))
                    }
                } else {
                    im.reconnect()
                }
            }
            4 -> {
                // Intervals use the uptime clock, so changes to the wall clock cannot distort the
                // measured gaps.
                val uptimeMillis = SystemClock.uptimeMillis()
                val tracker = target as FlickTracker
                if (!connected) {
                    tracker.disconnectTime = uptimeMillis
                } else if (ifaceName != null && ifaceName.contains("eth", ignoreCase = true)) {
                    val disconnectTime = tracker.disconnectTime
                    // ethernet came back within ten seconds of going down
                    if (disconnectTime != -1L && uptimeMillis - disconnectTime < 10000L) {
                        val lastReport = tracker.lastReportTime
                        // Whole hours since the previous flap report, truncated, or 0 if none has
                        // been sent yet; for example 9,000,000 ms since the last report gives 2.
                        val gapHours: Long = if (lastReport == -1L) {
                            0L
                        } else {
                            (uptimeMillis - lastReport) / 1000 / 60 / 60
                        }
                        val model = Build.MODEL
                        val version = Build.VERSION.INCREMENTAL
                        ParcelDecoder.umengReporter().report(
                            "sys_warn_ethernet_flick",
                            false,
                            mapOf(
                                "model" to model,
                                "version" to version,
                                "server_version" to ServerState.serverVersion,
                                "gap_hours" to gapHours.toInt().toString()
                            )
                        )
                        val now = System.currentTimeMillis()
                        // time is wall-clock seconds with three-digit millis, so now = 1700123
                        // gives 1700.123, and gap is the outage in whole seconds, so 4800 ms gives
                        // 4.
                        val json = ("{\"model\":\"" + model + "\", \"version\":\"" + version
                                + "\", \"time\":" + now / 1000 + "." + (now % 1000).toString().padStart(3, '0')
                                + ", \"gap\":" + (uptimeMillis - tracker.disconnectTime) / 1000 + "}")
                        ReportManager.get().reportEvent(AppGlobals.getPackageName(), "ethernet_flick", json)
                        // Stored so the next report's gap_hours is measured from this one.
                        tracker.lastReportTime = uptimeMillis
                    }
                }
            }
            5 -> (target as NtpManager).startNtpSync()
            else -> if (connected) {
                val screen = target as ScreenManager
                AppGlobals.getWorkerLoop().post(FunctionTask(screen::checkLanip))
                screen.hasNetwork = true
                screen.updateState("has-network")
                screen.hasNetwork = true
                screen.updateState("has-network")
            }
        }
    }
}
