package app.core

import app.job.MessageLoop
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import com.dorsazo.module.shell.CmdInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * "magic-api" in the earl domain: the magic-shell API calls ValbeRenService collected, most
 * called first. Registered once the stored history is loaded (ImCallbackAdapter kind 20).
 */
class ApiInfoCommand(info: CmdInfo, thread: MessageLoop?) : BaseCommand(info, thread) {

    override fun handleCmd(context: LogSender, args: ArgParser) {
        val infos = ArrayList(ValbeRenService.INSTANCE.apiHistory.values)
        infos.sortByDescending { it.count }
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val sb = StringBuilder("Magic api calls: ").append(infos.size).append("\n")
        for (item in infos) {
            sb.append(item.key).append(" uid: ").append(item.uid).append(", pid: ").append(item.pid)
                .append(", count: ").append(item.count).append(", last: ")
                .append(format.format(Date(item.lastTime))).append("\n")
        }
        context.info(sb.toString())
    }

    companion object {
        @JvmField
        val info = CmdInfo("magic-api", "Show the magic shell api calls of other apps")
    }
}
