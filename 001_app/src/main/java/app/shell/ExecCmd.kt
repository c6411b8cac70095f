package app.shell

import com.dorsazo.module.shell.CmdInfo
import java.util.concurrent.Executor

/**
 * "exec <command line>" runs the line with "sh -c" as this app and replies with its output and
 * exit code. The run is a long action: "exit" aborts it by killing the process. The output is read
 * on executor so a command that never ends can't hold the shell thread.
 */
class ExecCmd(info: CmdInfo, private val executor: Executor) : BaseCommand(info, null) {

    override fun handleCmd(context: LogSender, parser: ArgParser) {
        if (parser.rawParams.isEmpty()) {
            postHelp(context)
            return
        }
        val line = parser.rawParams.joinToString(" ")
        val task = ExecTask("exec/${context.tag}: $line")
        val error = ShellDomain.getSharedPool().startTask(task)
        if (error != null) {
            context.error(error)
            return
        }
        executor.execute {
            try {
                // sh first tells its pid: abort also kills the line's children, which hold the output open
                val process = ProcessBuilder("sh", "-c", "echo \$\$; $line").redirectErrorStream(true).start()
                val reader = process.inputStream.bufferedReader()
                task.pid = reader.readLine()
                task.process = process
                if (task.abortReason != null) task.onAbort(task.abortReason)
                val out = reader.use { it.readText() }
                val code = process.waitFor()
                val by = task.abortReason
                if (by != null) {
                    context.error("Abort by $by\n$out")
                } else if (code == 0) {
                    context.info(out)
                } else {
                    context.error("exit code $code\n$out")
                }
            } catch (e: Throwable) {
                // destroy closes the output under the reader: an aborted run says so
                context.error(task.abortReason?.let { "Abort by $it" } ?: "exec failed: $e")
            } finally {
                ShellDomain.getSharedPool().removeTask(task)
            }
        }
    }

    private class ExecTask(info: String) : CancellableTask(info) {
        @Volatile
        var process: Process? = null

        @Volatile
        var pid: String? = null

        override fun onAbort(source: String) {
            val p = pid
            if (p != null && process != null) ProcessBuilder("pkill", "-P", p).start().waitFor()
            process?.destroy()
        }
    }

    companion object {
        @JvmField
        val INFO = CmdInfo("exec", "Run a shell command line", "exec <command line>",
            "runs the line with sh -c, 'exit' aborts it")
    }
}
