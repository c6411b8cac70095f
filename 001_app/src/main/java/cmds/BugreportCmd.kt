package cmds

import app.pkg2.AppUtils
import app.runtime.AppGlobals
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.FileUploadUtils
import app.shell.LogSender
import app.shell.NullProgressListener
import app.shell.ShellDomain
import com.dorsazo.module.shell.ShellData
import java.io.File

/**
 * "bugreport" collects logcat (all buffers), the system properties, the process list and the
 * server's own log files into one zip and sends it back. It is a long action: "exit" aborts it.
 */
class BugreportCmd : BaseCommand("bugreport", "Collect logs into a zip", "bugreport (no args)") {
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        val task = ProcessTask("bugreport/${context.tag}")
        val error = ShellDomain.getSharedPool().startTask(task)
        if (error != null) {
            context.error(error)
            return
        }
        val dir = File(shellTmpDir(), "bugreport_${System.currentTimeMillis()}")
        try {
            dir.mkdirs()
            context.info("Collecting...")
            val parts = linkedMapOf(
                "logcat.txt" to listOf("logcat", "-d", "-b", "all", "-v", "threadtime"),
                "props.txt" to listOf("getprop"),
                "ps.txt" to listOf("ps", "-A"),
            )
            for ((name, argv) in parts) {
                if (task.abortReason != null) break
                File(dir, name).writeText(runProcess(argv, 60_000L, task))
            }
            val logs = AppGlobals.appContext.filesDir.listFiles { f -> f.name.startsWith("log_") }
            val zip = File(shellTmpDir(), dir.name + ".zip")
            val files = (dir.listFiles() ?: arrayOf()).toMutableList()
            if (logs != null) files.addAll(logs)
            if (task.abortReason == null) {
                FileUploadUtils.zipFiles(zip, NullProgressListener(0), *files.toTypedArray())
            }
            if (task.abortReason != null) {
                context.error("Abort by ${task.abortReason}")
            } else {
                context.info("Bugreport finish: ${AppUtils.formatSize(zip.length())}")
                context.logWithData(null, ShellData(zip))
            }
        } finally {
            dir.deleteRecursively()
            ShellDomain.getSharedPool().removeTask(task)
        }
    }
}
