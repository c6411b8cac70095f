package app.console

import android.os.Handler
import android.os.HandlerThread
import app.binding.ParcelDecoder
import app.network2.NetworkHelper
import app.profile.install.MultiDispatcher
import app.runtime.AppGlobals
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import com.dorsazo.module.shell.CmdInfo
import com.dorsazo.socket.EpollClient

class ConsoleCommand : BaseCommand(INFO, null) {

    var handler: Handler? = null

    /**
     * Keyed by the host's last octet, the ip-end that disconnect and exec -s take.
     */
    private val clients = java.util.concurrent.ConcurrentHashMap<String, EpollClient>()

    private val connectCallback = MultiDispatcher(25, this)

    private fun listClients(context: LogSender) {
        val report = StringBuilder()
        report.append("Total ${clients.size} clients:\n")
        clients.values.forEach { client ->
            val host = client.host
            val port = client.port
            val state = synchronized(client) {
                client.state
            }

            val stateStr = EpollClient.stateName(state)
            report.append(" - $host:$port   $stateStr\n")
        }
        context.info(report.toString())
    }

    override fun handleCmd(context: LogSender, parser: ArgParser) {
        val positional = parser.positional
        if (positional.isEmpty()) {
            postHelp(context)
            return
        }
        val router = positional.get(0)
        when (router) {
            "devices" -> listClients(context)
            "connect" -> {
                if (positional.size < 2) {
                    postHelp(context)
                    return
                }
                val address = positional.get(1)
                val host: String
                val port: Int
                // Only an address that splits into exactly two parts yields a port. A non-numeric
                // port such as "12:x" falls back to 7777. Any other form is normalized whole with
                // port 7777.
                val ipAndIps = address.split(":")
                if (ipAndIps.size == 2) {
                    host = normalizeIp(ipAndIps.get(0))
                    port = ipAndIps.get(1).toIntOrNull() ?: 7777
                } else {
                    host = normalizeIp(address)
                    port = 7777
                }
                // The duplicate check uses only the last octet, so hosts on different subnets with
                // the same ending count as one device.
                if (clients.containsKey(lastOctet(host))) {
                    context.error("Already connect client: $host:$port")
                    return
                }
                val sender = ReplyWriter(context)
                // The third positional argument is the optional secure code.
                if (positional.size > 2) {
                    val prefix = positional.get(2)
                    sender.prefix = prefix
                }
                context.info("Connecting to $host:$port...")
                val client = EpollClient(sender)
                var handler = this.handler
                // One handler thread is created on first connect and shared by every later client.
                if (handler == null) {
                    val thread = HandlerThread("console")
                    thread.start()
                    handler = Handler(thread.looper)
                    this.handler = handler
                }
                client.connect(host, port, handler, connectCallback)
                clients.put(lastOctet(host), client)
            }
            "disconnect" -> {
                if (clients.isEmpty()) {
                    context.error("No device connected")
                    return
                }
                val endText = if (positional.size < 2) "" else positional.get(1)
                if (endText.isEmpty()) {
                    context.info("disconnecting ${clients.size} devices...")
                    clients.values.forEach { client ->
                        client.close()
                    }
                    return
                }
                val label = clients[endText]
                if (label == null) {
                    context.error("Device[$endText] not found!")
                    return
                }
                context.info("disconnecting device[${label.host}:${label.port}]...")
                label.close()
            }
            "exec" -> {
                if (clients.isEmpty()) {
                    context.error("No device connected")
                    return
                }
                val client: EpollClient
                val execParams: List<String>
                val params = parser.args
                // Index 0 of args holds the subcommand. For "exec -s 12 ls -l" the target is
                // client "12" and the command is "ls -l".
                if (params.size > 2 && params[1] == "-s") {
                    val ascTarget = params[2]
                    val target = clients[ascTarget]
                    if (target == null) {
                        context.error("Device[$ascTarget] not found!")
                        return
                    }
                    client = target
                    execParams = params.asList().subList(3, params.size)
                } else {
                    // Without -s the target must be unambiguous, so exactly one client has to be
                    // connected.
                    if (clients.size != 1) {
                        context.error("Multi device connected, you must set by -s ipEnd")
                        listClients(context)
                        return
                    }
                    client = clients.values.first()
                    execParams = params.asList().subList(1, params.size)
                }
                // Arguments are rejoined with single spaces and sent as UTF-8 bytes.
                val execCmd = execParams.joinToString(" ")
                ParcelDecoder.log("ConsoleHandler", null, "exec: $execCmd, params.rawParams: $params", null)
                client.write(execCmd.toByteArray(Charsets.UTF_8))
            }
            else -> postHelp(context)
        }
    }
    /** From the client's thread (MultiDispatcher kind 25): a closed client leaves the list. */
    fun onClientState(client: EpollClient, state: Int) {
        if (state == EpollClient.STATE_CLOSED) {
            clients.values.remove(client)
        }
    }

    companion object {
        val INFO = CmdInfo(
            "console",
            "console to connect device & exec cmd", arrayOf(
                "console <connect/disconnect/device/exec>",
                "connect ip[:port] [code]: connect remote device by ip,port,code",
                "  ip: remote device ip",
                "  port: remote device port, default 7777",
                "  code: secure code, you may need empty code to read the remote mac",
                "disconnect [ip-end]:disconnect remote device",
                "  ip-end: ip end number, if empty disconnect all device",
                "devices: show current connected device",
                "exec [-s ip-end] cmds: exec cmd on remote device by ip end, like exec earl:pkg",
                "  -s ip-end: if multi-device connected, you need set it by this config."
            )
        )

        // Expands a bare ip end into a full address on the local subnet
        @JvmStatic
        private fun normalizeIp(ip: String): String {
            val parts = ip.split(".")
            if (parts.size == 4) {
                return ip
            }
            val context = AppGlobals.getAppContext()
            val native = NetworkHelper.getLinkInfo(context)
            val localIp = native.ip
            val currentParts = localIp.split(".")
            val mutable = currentParts.toMutableList()
            mutable.set(3, ip)
            return mutable.joinToString(".")
        }

        @JvmStatic
        private fun lastOctet(ip: String): String {
            // A host without a dot yields an empty key.
            val lastDot = ip.lastIndexOf('.')
            if (lastDot < 0) {
                return ""
            }
            return ip.substring(lastDot + 1)
        }
    }

}
