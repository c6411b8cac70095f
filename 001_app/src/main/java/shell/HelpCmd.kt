package shell

import app.command.CommandRegistry
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender

/**
 * "help" lists the commands of every domain; "help <cmd>" shows the usage of one command.
 */
class HelpCmd : BaseCommand("help", "Show commands", "help [cmd]", "cmd: show the usage of cmd") {
    override val runsInline: Boolean
        get() = true

    override fun handleCmd(context: LogSender, parser: ArgParser) {
        if (parser.positional.isEmpty()) {
            val sb = StringBuilder()
            for (d in CommandRegistry.all()) {
                if (d.commandList().isEmpty() && d.remoteCmdList().isEmpty()) continue
                d.listCommands(sb)
            }
            context.info(sb.toString())
            return
        }
        val name = parser.positional[0]
        for (d in CommandRegistry.all()) {
            val cmd = d.getCmd(name)
            if (cmd != null) {
                context.info(cmd.getHelp())
                return
            }
            val remote = d.remoteCmdList().firstOrNull { it.cmd == name }
            if (remote != null) {
                context.info("${remote.cmd}: ${remote.desc}\n" + remote.helps.joinToString("\n"))
                return
            }
        }
        context.error("Unknown command: $name")
    }

    companion object {
        @JvmField
        val instance = HelpCmd()
    }
}
