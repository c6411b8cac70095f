/*
 * Implements a shell command that either sends one multicast datagram or listens for datagrams for
 * a limited time. Options are read with defaults. With --receive, it registers a MulticastReceiver
 * through FileUploadUtils, blocks in receive(), and removes the task afterwards. Otherwise, it
 * joins the group on a new socket and sends the single positional argument. Progress goes to both
 * the LogSender and the verbose log, and the socket is closed in every case.
 */
package app.console

import app.job.MessageLoop
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.FileUploadUtils
import app.shell.LogSender
import app.binding.ParcelDecoder.Companion.isLogEnabled
import app.binding.ParcelDecoder.Companion.logVerbose as printLog
import com.dorsazo.module.shell.CmdInfo
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.SocketTimeoutException
import monitor.SystemApiImpl

internal class MulticastCommand(info: CmdInfo, k: MessageLoop): BaseCommand(info, k) {
    companion object {
        @JvmField
        val INFO = CmdInfo(
            "multicast",
            "send/receive multicast message",
            arrayOf(
                "multicast [--receive] [-ip xx] [-port xx] [-interface eth0] [-waitTime 5] [msg]",
                "Send:    earl:multicast hello",
                "Receive: earl:multicast --receive",
                "-ip: the multicast ip,default: 239.255.255.235",
                "-port: the multicast port, default: 9876",
                "-interface: use this interface, default: will find eth then wlan",
                "-waitTime: waitTime for receive, default: 10000ms",
                "--receive: for receive msg"
            )
        )
    }

    override fun handleCmd(context: LogSender, parser: ArgParser) {
        val ip = parser.getOption("-ip", "239.255.255.235")
        val port = parser.getIntOption("-port", 9876)
        val interfaceName = parser.getOption("-interface", null)
        val waitTime = parser.getIntOption("-waitTime", 10000)
        if (parser.flags.contains("--receive")) {
            val id = StringBuilder()
                .append("multicast-receive/")
                .append(context.tag)
                .append(": ")
                .append(ip)
                .append(":")
                .append(port)
                .append("/")
                .append(interfaceName)
                .append("/")
                .append(waitTime)
                .toString()
            val receiver = MulticastReceiver(id, ip!!, port, interfaceName, waitTime, context)

            // A non-null return is an error message; in that case the receiver is neither run nor
            // removed.
            val startError = FileUploadUtils.getInstance().tryStartAction(receiver)
            if (startError != null) {
                return context.error(startError)
            }
            // A SocketTimeoutException means the wait window passed with no further packet and is
            // reported as a normal end. Any other error, such as a socket closed by an abort, is
            // reported as an error.
            try {
                receiver.receive()
            } catch (e: Throwable) {
                if (e is SocketTimeoutException) {
                    context.info("End of multicast: $ip:$port")
                } else {
                    context.error("Receive error: $e")
                }
            }
            // Runs after both outcomes because every throwable from receive() is caught above.
            FileUploadUtils.getInstance().removeTask(receiver)
        } else {
            val positional = parser.positional
            // Exactly one positional argument is required; quote a message that contains spaces.
            if (positional.size != 1) {
                return context.error("wrong send msg")
            }
            val msg = positional[0] ?: return
            val group = ip!!

            var mSocket: MulticastSocket? = null
            try {
                // The socket is bound to the same port the datagram is sent to.
                mSocket = MulticastSocket(port)
                val mAddress = InetAddress.getByName(group)
                if (!mAddress.isMulticastAddress) {
                    throw IllegalArgumentException("${mAddress.hostAddress} is not multicast address!")
                }
                // When no interface is found, the group is joined on the socket's default
                // interface.
                val enu = SystemApiImpl.findNetworkInterface(interfaceName)
                if (enu == null) {
                    if (isLogEnabled()) {
                        printLog("MulticastHandler", null, "join multicast group $group:$port", null)
                    }
                    context.info("join multicast group $group:$port")
                    mSocket.joinGroup(mAddress)
                } else {
                    if (isLogEnabled()) {
                        printLog("MulticastHandler", null, "join multicast group $group:$port at ${enu.name}", null)
                    }
                    context.info("join multicast group $group:$port at ${enu.name}")
                    mSocket.networkInterface = enu
                    mSocket.joinGroup(mAddress)
                }
                // Kotlin's toByteArray encodes the message as UTF-8.
                val bytes = msg.toByteArray()
                mSocket.send(DatagramPacket(bytes, bytes.size, mAddress, port))
                context.info("Send: $msg")
                if (isLogEnabled()) {
                    printLog("MulticastHandler", null, "Send: $msg", null)
                }
            } catch (e: Throwable) {
                context.error("Send error: $e")
                if (isLogEnabled()) {
                    printLog("MulticastHandler", null, "Send error: $e", null)
                }
            } finally {
                mSocket?.close()
            }
        }
    }
}
