package app.console

import app.netcore2.ScreenCallbackAdapter
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender

/** "reboot" restarts the device through the device controller. */
class RebootCmd : BaseCommand("reboot", "Reboot device", "reboot (no args)") {
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        context.info("Rebooting...")
        ScreenCallbackAdapter(1, this, RebootCmd::class.java, "reboot", "reboot(Lapp/shell/LogSender;)V", 0, 22)
            .invoke(context)
    }
}
