package shell

import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import app.shell.ShellDomain

/**
 * "exit <all/action-num>" aborts running actions; the numbers are the ones "list" shows.
 */
class ExitCmd : BaseCommand("exit", "Abort running actions", "exit <all/action-num>",
    "all: abort all running actions", "action-num: abort the action with this number (see list)") {
    override val runsInline: Boolean
        get() = true

    override fun handleCmd(context: LogSender, parser: ArgParser) {
        if (parser.positional.size != 1) {
            val sb = StringBuilder(getHelp()).append('\n')
            ShellDomain.appendActions(sb)
            context.info(sb.toString())
            return
        }
        val arg = parser.positional[0]
        val index = if (arg == "all") -1 else arg.toIntOrNull()
        if (index == null || index < -1) {
            context.error("Wrong action num: $arg")
            return
        }
        val n = ShellDomain.abortAction(index, context.consoleId)
        if (n == 0) {
            context.error("No action aborted")
        } else {
            context.info("Abort $n action(s)")
        }
    }
}
