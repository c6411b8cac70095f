package cmds

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import app.runtime.AppGlobals
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import com.dorsazo.module.shell.CmdInfo

/**
 * "activity" lists the running tasks with their top activity; "activity start <pkg/cls>" starts
 * an activity, "activity start <pkg>" the package's launcher activity.
 */
class ActivityCmd(info: CmdInfo) : BaseCommand(info, null) {
    @Suppress("DEPRECATION")
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        val ctx = AppGlobals.appContext
        val a = parser.positional
        if (a.isEmpty()) {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val tasks = am.getRunningTasks(20)
            val sb = StringBuilder("${tasks.size} task(s):\n")
            for (t in tasks) {
                sb.append("#").append(t.taskId).append(' ')
                    .append(t.topActivity?.flattenToShortString()).append(" (base ")
                    .append(t.baseActivity?.flattenToShortString()).append(", ")
                    .append(t.numActivities).append(" activities)\n")
            }
            context.info(sb.toString())
            return
        }
        if (a[0] != "start" || a.size < 2) {
            postHelp(context)
            return
        }
        val target = a[1]
        val intent = if (target.contains('/')) {
            val cn = ComponentName.unflattenFromString(target)
            if (cn == null) {
                context.error("Wrong component: $target")
                return
            }
            Intent().setComponent(cn)
        } else {
            ctx.packageManager.getLaunchIntentForPackage(target) ?: run {
                context.error("No launcher activity: $target")
                return
            }
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
        context.info("Started: ${intent.component?.flattenToShortString() ?: target}")
    }

    companion object {
        @JvmField
        val INFO = CmdInfo("activity", "Show or start activities", "activity [start <pkg/cls | pkg>]",
            "no args: list running tasks", "start: start the activity, or the launcher activity of pkg")
    }
}
