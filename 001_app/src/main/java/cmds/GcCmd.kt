package cmds

import app.pkg2.AppUtils
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import com.dorsazo.module.shell.CmdInfo

/** "gc" runs the garbage collector and shows the java heap before and after. */
class GcCmd(info: CmdInfo) : BaseCommand(info, null) {
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        val rt = Runtime.getRuntime()
        val before = rt.totalMemory() - rt.freeMemory()
        rt.gc()
        System.runFinalization()
        rt.gc()
        val after = rt.totalMemory() - rt.freeMemory()
        context.info("gc: ${AppUtils.formatSize(before)} -> ${AppUtils.formatSize(after)}")
    }

    companion object {
        @JvmField
        val INFO = CmdInfo("gc", "Run gc", "gc (no args)")
    }
}
