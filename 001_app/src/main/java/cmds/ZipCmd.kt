package cmds

import app.pkg2.AppUtils
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.CancellableTask
import app.shell.FileUploadUtils
import app.shell.LogSender
import app.shell.NullProgressListener
import app.shell.ShellDomain
import com.dorsazo.module.shell.CmdInfo
import com.dorsazo.module.shell.ShellData
import java.io.File

/** "zip <path...>" packs files and dirs into one zip and sends it back; "exit" aborts it. */
class ZipCmd(info: CmdInfo) : BaseCommand(info, null) {
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        if (parser.positional.isEmpty()) {
            postHelp(context)
            return
        }
        val files = parser.positional.map { File(it) }
        val missing = files.filter { !it.exists() }
        if (missing.isNotEmpty()) {
            context.error("Not found: ${missing.joinToString(", ")}")
            return
        }
        val listener = NullProgressListener(0)
        val task = object : CancellableTask("zip/${context.tag}: ${parser.rawParams.joinToString(" ")}") {
            override fun onAbort(source: String) {
                listener.cancelled = true
            }
        }
        val error = ShellDomain.getSharedPool().startTask(task)
        if (error != null) {
            context.error(error)
            return
        }
        try {
            val out = File(shellTmpDir(), "zip_${System.currentTimeMillis()}.zip")
            FileUploadUtils.zipFiles(out, listener, *files.toTypedArray())
            if (task.abortReason != null) {
                context.error("Abort by ${task.abortReason}")
            } else if (!out.exists()) {
                context.error("zip failed")
            } else {
                context.info("Zip finish: ${AppUtils.formatSize(out.length())}")
                context.logWithData(null, ShellData(out))
            }
        } finally {
            ShellDomain.getSharedPool().removeTask(task)
        }
    }

    companion object {
        @JvmField
        val INFO = CmdInfo("zip", "Zip files and send them", "zip <path...>")
    }
}
