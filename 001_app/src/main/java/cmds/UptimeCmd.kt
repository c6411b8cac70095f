package cmds

import android.os.Process
import android.os.SystemClock
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import app.shell.ShellDomain
import java.io.File

/** "uptime": system uptime (with and without sleep), server uptime and load average. */
class UptimeCmd : BaseCommand("uptime", "Show uptime", "uptime (no args)") {
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        val elapsed = SystemClock.elapsedRealtime()
        val load = try {
            File("/proc/loadavg").readText().trim()
        } catch (e: Exception) {
            "?"
        }
        context.info(
            "system: ${ShellDomain.uptimeToString(elapsed)} (awake ${ShellDomain.uptimeToString(SystemClock.uptimeMillis())})\n" +
                "server: ${ShellDomain.uptimeToString(elapsed - Process.getStartElapsedRealtime())}\n" +
                "load: $load"
        )
    }
}
