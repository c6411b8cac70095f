package cmds

import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import com.dorsazo.module.shell.CmdInfo

/** "env [filter]": the environment variables of the server process. */
class EnvCmd(info: CmdInfo) : BaseCommand(info, null) {
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        val filter = parser.positional.firstOrNull()
        val sb = StringBuilder()
        for ((k, v) in System.getenv().toSortedMap()) {
            if (filter != null && !k.contains(filter, true)) continue
            sb.append(k).append('=').append(v).append('\n')
        }
        context.info(sb.toString())
    }

    companion object {
        @JvmField
        val INFO = CmdInfo("env", "Show environment variables", "env [filter]")
    }
}
