package cmds

import android.app.ActivityManager
import android.content.Context
import android.os.SystemClock
import app.runtime.AppGlobals
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import app.shell.ShellDomain
import com.dorsazo.module.shell.CmdInfo

/** "service [filter]": running services with their process and age. */
class ServiceCmd(info: CmdInfo) : BaseCommand(info, null) {
    @Suppress("DEPRECATION")
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        val am = AppGlobals.appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val filter = parser.positional.firstOrNull()
        val now = SystemClock.elapsedRealtime()
        val list = am.getRunningServices(500)
            .filter { filter == null || it.service.flattenToShortString().contains(filter) }
        val sb = StringBuilder("${list.size} service(s):\n")
        for (s in list) {
            sb.append(s.service.flattenToShortString()).append(" pid=").append(s.pid)
                .append(" process=").append(s.process)
                .append(" started=").append(s.started)
                .append(" age=").append(ShellDomain.uptimeToString(now - s.activeSince))
                .append('\n')
        }
        context.info(sb.toString())
    }

    companion object {
        @JvmField
        val INFO = CmdInfo("service", "List running services", "service [filter]",
            "filter: only services whose component contains it")
    }
}
