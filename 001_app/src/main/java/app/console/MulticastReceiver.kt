/*
 * Listens on a multicast group until a deadline, as an abortable task, logging each datagram it
 * receives. receive() joins the group in the same way as the send path. It then stores the socket
 * so onAbort can close it. Next it loops, setting the socket timeout to the time left before the
 * deadline. The loop stops when time runs out or an abort reason is set. A timeout or a close from
 * onAbort ends receive() with an exception that the caller handles.
 */
package app.console

import android.os.SystemClock
import app.shell.CancellableTask
import app.shell.LogSender
import app.binding.ParcelDecoder.Companion.isLogEnabled
import app.binding.ParcelDecoder.Companion.logVerbose as printLog
import java.io.IOException
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import monitor.SystemApiImpl

internal class MulticastReceiver(
    info: String,
    private val group: String,
    private val port: Int,
    private val interfaceName: String?,
    private val waitTime: Int,
    private val context: LogSender,
): CancellableTask(info) {
    /**
     * Set only after the group is joined, so an abort before that point closes nothing.
     */
    private var socket: MulticastSocket? = null

    override fun onAbort(byWho: String) {
        socket?.close()
    }

    @Throws(IOException::class)
    fun receive() {
        val group = group
        context.info(
            StringBuilder()
                .append("Start receive ")
                .append(group)
                .append(":")
                .append(port)
                .append(" on ")
                .append(interfaceName)
                .append(" wait ")
                .append(waitTime)
                .append(" s...")
                .toString()
        )
        val rp = MulticastSocket(port)
        try {
            val waitTime = waitTime
            val mAddress = InetAddress.getByName(group)
            if (!mAddress.isMulticastAddress) {
                throw IllegalArgumentException("${mAddress.hostAddress} is not multicast address!")
            }
            val interfaceName = interfaceName
            var enu = SystemApiImpl.findNetworkInterface(interfaceName)
            if (enu == null) {
                if (isLogEnabled()) {
                    printLog("MulticastHandler", null, "join multicast group $group:$port", null)
                }
                context.info("join multicast group $group:$port")
                rp.joinGroup(mAddress)
            } else {
                if (isLogEnabled()) {
                    printLog("MulticastHandler", null, "join multicast group $group:$port at ${enu.name}", null)
                }
                context.info("join multicast group $group:$port at ${enu.name}")
                rp.networkInterface = enu
                rp.joinGroup(mAddress)
            }
            socket = rp
            // Each datagram is read into a 1024-byte buffer, so longer payloads are cut off.
            val buf = ByteArray(1024)
            val pkt = DatagramPacket(buf, buf.size)
            // Fixed deadline: for example, an uptime of 5000 ms with waitTime 10000 gives endTime
            // 15000.
            val endTime = SystemClock.uptimeMillis().let { it + waitTime }
            while (true) {
                val delay = (endTime - SystemClock.uptimeMillis()).toInt()
                // A timeout of 0 would block forever, so stop once no time is left
                if (delay <= 0 || abortReason != null) {
                    break
                }
                // At uptime 12000 the delay is 3000 ms. If nothing arrives in that time, receive
                // throws SocketTimeoutException, which ends the method.
                rp.soTimeout = delay
                rp.receive(pkt)
                val data = String(pkt.data, 0, pkt.length)
                // Strips surrounding whitespace and control characters, i.e. any char at or below
                // the space character.
                val resp = data.trim { it <= ' ' }
                context.info("Receive: ${resp}")
                if (isLogEnabled()) {
                    printLog("MulticastHandler", null, "Receive: ${resp}", null)
                }
            }
        } finally {
            // Closes the socket even when joining or receiving throws.
            rp.close()
        }
    }
}
