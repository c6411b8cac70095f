package schedule

import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender

/** "scheduler": the modules the scheduler starts and whether each is inited. */
class SchedulerCmd : BaseCommand("scheduler", "Show the start state of the core modules", "scheduler (no args)") {
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        val s = Scheduler.instance
        val sb = StringBuilder("scheduler inited: ").append(s.isInited())
        for (m in s.scheduled) {
            sb.append('\n').append(m.javaClass.simpleName).append(": ").append(if (m.isInited()) "inited" else "not inited")
        }
        context.info(sb.toString())
    }
}
