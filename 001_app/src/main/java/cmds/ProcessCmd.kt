package cmds

import android.app.ActivityManager
import android.content.Context
import app.runtime.AppGlobals
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender

/** "process [filter]": running app processes with pid, uid and importance. */
class ProcessCmd : BaseCommand("process", "List running processes", "process [filter]") {
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        val am = AppGlobals.appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val filter = parser.positional.firstOrNull()
        val list = (am.runningAppProcesses ?: emptyList())
            .filter { filter == null || it.processName.contains(filter) }
            .sortedBy { it.pid }
        val sb = StringBuilder("  pid|   uid|importance|name\n")
        for (p in list) {
            sb.append(String.format("%5d|%6d|%10d|%s\n", p.pid, p.uid, p.importance, p.processName))
        }
        context.info(sb.toString())
    }
}
