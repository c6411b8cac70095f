package cmds

import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender

/** "top [-n count]": the busiest processes, by the system top tool (one sample). */
class TopCmd : BaseCommand("top", "Show cpu usage of processes", "top [-n count]",
    "-n: number of processes, default 15") {
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        val n = parser.getIntOption("-n", 15)
        val out = runProcess(listOf("top", "-b", "-n", "1", "-m", n.toString()), 15_000L)
        context.info(out)
    }
}
