package cmds

import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import com.dorsazo.module.shell.ShellData
import app.shell.ShellDomain
import logcat.LogCollector
import logcat.LogSession
import logcat.LogSessionCallback
import java.io.File

/**
 * "logcat [-n lines] [-b buffer] [filterspec...]" shows the end of the log; more than 32 KB of
 * text comes back as a file. "logcat --follow [text]" sends every new line (containing text) until
 * "exit" stops it.
 */
class LogcatCmd : BaseCommand("logcat", "Show logcat", "logcat [-n lines] [-b buffer] [filterspec...]",
    "-n: number of lines, default 200", "-b: buffer (main, system, events, crash, all), default main",
    "filterspec: tag:priority as logcat takes it, e.g. app:W *:S",
    "--follow [text]: send new lines (containing text) until 'exit' stops it") {
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        if (parser.flags.contains("--follow")) {
            val session = LogSession(collector, context, parser.positional.firstOrNull())
            val error = ShellDomain.getSharedPool().startTask(session)
            if (error != null) {
                context.error(error)
                return
            }
            context.info("Following logcat, 'exit' stops it")
            collector.listeners.add(LogSessionCallback(0, session))
            return
        }
        val argv = arrayListOf("logcat", "-d", "-v", "threadtime",
            "-t", parser.getIntOption("-n", 200).toString(),
            "-b", parser.getOption("-b", "main"))
        argv.addAll(parser.positional)
        val out = runProcess(argv, 20_000L)
        if (out.length <= 32 * 1024) {
            context.info(out)
            return
        }
        val file = File(shellTmpDir(), "logcat_${System.currentTimeMillis()}.txt")
        file.writeText(out)
        context.logWithData("logcat: ${out.length} chars", ShellData(file))
    }

    companion object {
        private val collector by lazy { LogCollector() }
    }
}
