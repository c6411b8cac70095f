package cmds

import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import com.dorsazo.module.shell.CmdInfo

/** "event key|tap|swipe|text ..." injects an input event with the system input tool. */
class EventCmd(info: CmdInfo) : BaseCommand(info, null) {
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        val a = parser.positional
        val need = when (a.firstOrNull()) {
            "key" -> 2
            "tap" -> 3
            "swipe" -> 5
            "text" -> 2
            else -> -1
        }
        if (need == -1 || a.size < need) {
            postHelp(context)
            return
        }
        val argv = ArrayList<String>()
        argv.add("input")
        argv.add(if (a[0] == "key") "keyevent" else a[0])
        argv.addAll(a.subList(1, a.size))
        val out = runProcess(argv, 10_000L)
        context.info("${a.joinToString(" ")}: done$out")
    }

    companion object {
        @JvmField
        val INFO = CmdInfo("event", "Inject input events", "event <key/tap/swipe/text> <args>",
            "key <keycode>: key event, e.g. 3 or KEYCODE_HOME", "tap <x> <y>: touch at x,y",
            "swipe <x1> <y1> <x2> <y2>: swipe", "text <text>: type text")
    }
}
