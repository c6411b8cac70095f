package cmds

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import app.runtime.AppGlobals
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import com.dorsazo.module.shell.CmdInfo

/** "apps [--all] [filter]": installed packages with version, uid and state. */
class AppsCmd(info: CmdInfo) : BaseCommand(info, null) {
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        val pm = AppGlobals.appContext.packageManager
        val all = parser.flags.contains("--all")
        val filter = parser.positional.firstOrNull()
        val pkgs = pm.getInstalledPackages(PackageManager.MATCH_DISABLED_COMPONENTS)
            .filter { p ->
                val ai = p.applicationInfo
                (all || ai == null || (ai.flags and ApplicationInfo.FLAG_SYSTEM) == 0) &&
                    (filter == null || p.packageName.contains(filter))
            }
            .sortedBy { it.packageName }
        val sb = StringBuilder("${pkgs.size} package(s):\n")
        for (p in pkgs) {
            val ai = p.applicationInfo
            sb.append(p.packageName).append(' ').append(p.versionName).append('(').append(p.longVersionCode).append(')')
            if (ai != null) {
                sb.append(" uid=").append(ai.uid)
                if (!ai.enabled) sb.append(" disabled")
                if ((ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0) sb.append(" system")
            }
            sb.append('\n')
        }
        context.info(sb.toString())
    }

    companion object {
        @JvmField
        val INFO = CmdInfo("apps", "List installed apps", "apps [--all] [filter]",
            "--all: include system apps", "filter: only packages whose name contains it")
    }
}
