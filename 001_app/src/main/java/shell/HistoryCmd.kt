package shell

import app.command.CommandRegistry
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import com.dorsazo.module.shell.CmdInfo

/**
 * "history [-c count]" shows the last command lines typed in the shells.
 */
class HistoryCmd(info: CmdInfo) : BaseCommand(info, null) {
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        val count = parser.getIntOption("-c", 20)
        val sb = StringBuilder()
        for (d in CommandRegistry.all()) {
            val lines = d.historyList()
            if (lines.isEmpty()) continue
            sb.append('[').append(d.label).append("]\n")
            for (l in lines.takeLast(count)) sb.append("  ").append(l).append('\n')
        }
        context.info(if (sb.isEmpty()) "No history" else sb.toString())
    }

    companion object {
        @JvmField
        val INFO = CmdInfo("history", "Show command history", "history [-c count]",
            "-c: count of lines per shell, default 20")
    }
}
