package cmds

import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender

/** "thread [filter]": the threads of the server process with id, state and priority. */
class ThreadCmd : BaseCommand("thread", "List threads of this process", "thread [filter]") {
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        val filter = parser.positional.firstOrNull()
        val threads = Thread.getAllStackTraces().keys
            .filter { filter == null || it.name.contains(filter) }
            .sortedBy { it.id }
        val sb = StringBuilder("${threads.size} thread(s):\n")
        for (t in threads) {
            sb.append(String.format("%5d|%-13s|p%2d|%s%s\n", t.id, t.state, t.priority, t.name,
                if (t.isDaemon) " (daemon)" else ""))
        }
        context.info(sb.toString())
    }
}
