package shell

import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import app.shell.ShellDomain

/**
 * "list" shows the long running actions (downloads, traces, ...) with the number "exit" takes.
 */
class ListCmd : BaseCommand("list", "List running actions", "list (no args)") {
    override val runsInline: Boolean
        get() = true

    override fun handleCmd(context: LogSender, parser: ArgParser) {
        val sb = StringBuilder("Running actions:\n")
        ShellDomain.appendActions(sb)
        context.info(sb.toString())
    }
}
