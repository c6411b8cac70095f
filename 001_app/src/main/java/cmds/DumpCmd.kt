package cmds

import android.os.ServiceManager
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import com.dorsazo.module.shell.CmdInfo
import com.dorsazo.module.shell.ShellData
import java.io.File
import java.io.FileOutputStream

/**
 * "dump" lists the system services; "dump <service> [args]" writes the service's dumpsys output,
 * as text when short, else as a file.
 */
class DumpCmd(info: CmdInfo) : BaseCommand(info, null) {
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        if (parser.rawParams.isEmpty()) {
            context.info(ServiceManager.listServices().sorted().joinToString("\n"))
            return
        }
        val name = parser.rawParams[0]
        val binder = ServiceManager.getService(name)
        if (binder == null) {
            context.error("No service: $name")
            return
        }
        val file = File(shellTmpDir(), "dump_${name}_${System.currentTimeMillis()}.txt")
        FileOutputStream(file).use { out ->
            binder.dump(out.fd, parser.rawParams.copyOfRange(1, parser.rawParams.size))
        }
        if (file.length() <= MAX_TEXT) {
            context.info(file.readText())
            file.delete()
        } else {
            context.logWithData("dump $name", ShellData(file))
        }
    }

    companion object {
        const val MAX_TEXT = 32 * 1024L

        @JvmField
        val INFO = CmdInfo("dump", "Dump a system service", "dump [service] [args]",
            "no args: list services")
    }
}
