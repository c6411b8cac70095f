package monitor

import adb.MonitorManager
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender

/** "monitor": the processes the monitor module watches for ANRs. */
class MonitorCmd : BaseCommand("monitor", "Show ANR monitored processes", "monitor (no args)") {
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        val names = synchronized(MonitorManager.getInstance().monitoredProcesses) {
            MonitorManager.getInstance().monitoredProcesses.keys.sorted()
        }
        context.info(if (names.isEmpty()) "no monitored process" else names.joinToString("\n"))
    }
}
