package monitor

/** Told when a process the monitor module watches (MonitorManager.monitoredProcesses) hangs. */
interface AnrCallback {
    fun onAnr()
}

/**
 * MediaBlockMonitor's watch on system_server: a hang reported for the current token (an older
 * watch's token is ignored) is recorded as a media-server block, which may lead to a reboot.
 */
class MonitorObserver(@JvmField val monitor: MediaBlockMonitor, @JvmField val token: Int) : AnrCallback {
    override fun onAnr() {
        if (monitor.monitorToken != token) return
        val context = LinkedHashMap<String, String>()
        context["token"] = token.toString()
        context["uptime"] = android.os.SystemClock.uptimeMillis().toString()
        monitor.addRecord("system-server-anr", "system_server", "", context)
    }
}
