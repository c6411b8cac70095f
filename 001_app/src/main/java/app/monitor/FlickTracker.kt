package app.monitor

import app.core.NetworkEventHandler
import app.pkg2.Broadcaster
import app.runtime.BaseModule

/**
 * Watches for ethernet that drops and comes back within ten seconds (a flicking link) and reports
 * it (NetworkEventHandler kind 4 does the check and the "sys_warn_ethernet_flick" report).
 * Times are uptime ms; -1 means none yet.
 */
class FlickTracker : BaseModule() {
    /** When the network was last lost, -1 while connected since the start. */
    @JvmField
    var disconnectTime: Long = -1L

    /** When a flick was last reported, -1 before the first report. */
    @JvmField
    var lastReportTime: Long = -1L

    private val listener = NetworkEventHandler(this, 4)

    override fun init() {
        Broadcaster.getInstance().addListener(listener)
        markInited()
    }

    companion object {
        @JvmStatic
        val instance by lazy { FlickTracker() }
    }
}
