package app.console

import app.job.MessageLoop
import app.shell.AbortException
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.FileUploadUtils
import app.shell.LogSender
import app.util6.ArrayUtils
import com.dorsazo.module.shell.CmdInfo

class DnsCmd(info: CmdInfo, loop: MessageLoop?) : BaseCommand(info, loop) {

    companion object {
        val INFO = CmdInfo(
            "dns",
            "DNS request",
            "dns [-s server] [-t timeout] domain",
            "-s server: set the dns server address, support dns://, http://, default use NetCore dns",
            "-t: timeout in seconds, default 10"
        )
    }

    override fun handleCmd(context: LogSender, parser: ArgParser) {
        if (parser.positional.isEmpty()) {
            postHelp(context)
            return
        }
        // Defaulting to "" sends the query to the NetCore resolver.
        val server = parser.getOption("-s", "")
        val timeout = parser.getIntOption("-t", 10)
        val domain = parser.positional[0] as String
        // -t is in seconds and is multiplied as a Long, so -t 10 gives 10000 ms. The task info
        // carries the raw parameters.
        val task = DnsQuery(timeout * 1000L, server, domain, "dns/${context.tag}: ${ArrayUtils.join(parser.rawParams)}")
        // A non-null result is an error message. The query is not run and the task is not removed.
        val error = FileUploadUtils.getInstance().startTask(task)
        if (error != null) {
            context.error(error)
            return
        }
        try {
            context.info("Dns succeed: ${task.query()}")
        } catch (e: Throwable) {
            // An AbortException means the task was aborted, so its reason is reported rather than
            // the message.
            if (e is AbortException) {
                context.error("Abort by ${e.reason}")
            } else {
                context.error("dns failed: ${e.message}")
            }
        } finally {
            // Unregisters the started task whether the query succeeded, failed or was aborted.
            FileUploadUtils.getInstance().removeTask(task)
        }
    }
}
