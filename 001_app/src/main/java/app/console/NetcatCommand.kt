/*
 * Shell command that only checks whether a TCP connection to a host and port can be opened within
 * a timeout, then closes it at once. A wrong argument count or a non-numeric port prints the help
 * text. Both success and failure are reported as info messages, so the command never raises an
 * error.
 */
package app.console

import app.job.MessageLoop
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import app.util.closeSocketQuietly
import com.dorsazo.module.shell.CmdInfo
import java.net.InetSocketAddress
import java.net.Socket

internal class NetcatCommand(info: CmdInfo, k: MessageLoop): BaseCommand(info, k) {
    companion object {
        @JvmField
        val INFO = CmdInfo(
            "nc",
            "a simple netcat command to just check tcp connection",
            arrayOf(
                "nc <host> <port> [-w timeout]",
                "-w: timeout in seconds, default is 5",
            )
        )
    }

    override fun handleCmd(context: LogSender, parser: ArgParser) {
        val (host, port) = parser.positional.let {
            if (it.size != 2) {
                return postHelp(context)
            }
            // The port must parse as an Int; for example, "80x" prints help instead of connecting.
            Pair(it[0], it[1].toIntOrNull() ?: return postHelp(context))
        }
        // -w is given in seconds and converted to milliseconds: the default of 5 becomes 5000.
        val timeout = parser.getIntOption("-w", 5) * 1000
        val socket = Socket()
        try {
            context.info("Try to connect to $host:$port...")
            socket.connect(InetSocketAddress(host, port), timeout)
            context.info("Connected to $host:$port")
        } catch (e: Throwable) {
            context.info("Failed to connect to $host:$port: ${e.message}")
        } finally {
            // The socket is closed whether or not the connect succeeded.
            socket.closeSocketQuietly()
        }
    }
}
