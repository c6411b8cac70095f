package logcat

import app.shell.CancellableTask
import app.shell.LogSender
import app.shell.ShellDomain

/**
 * One console following the live log: every line (containing filter, when given) is sent to it
 * until the session is aborted ("exit"), which also frees its action slot.
 */
class LogSession(
    @JvmField val collector: LogCollector,
    @JvmField val sender: LogSender,
    @JvmField val filter: String?,
) : CancellableTask("logcat/${sender.tag}") {

    fun onLine(line: String) {
        if (filter == null || line.contains(filter)) sender.info(line)
    }

    override fun onAbort(source: String) {
        for (l in collector.listeners) {
            if (l.session === this) collector.listeners.remove(l)
        }
        ShellDomain.getSharedPool().removeTask(this)
        sender.info("logcat stopped by $source")
    }
}
