/*
 * Builds the app's network layer in two steps chosen by kind: kind 1 does basic setup on the main
 * thread and opens netCore.ready, and kind 0 waits on that gate, then builds an OkHttpClient. The
 * client's TLS trust checks and host name checks both come from netCore.sslConfig. The companion
 * holds an SNTP client that turns one UDP exchange into a TimeSyncInfo relative to
 * SystemClock.elapsedRealtime(). Kind 0 needs kind 1 to open ready first, or it stalls for up to
 * thirty seconds.
 */
package app.netcore

import android.content.IntentFilter
import android.os.Build
import android.os.SystemClock
import com.dorsazo.data.TimeSyncInfo
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import app.runtime.ThreadChecks
import dorsazo.client.DorsazoServerClient as ServerClient
import app.text.CompatUtils as ReceiverCompat
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.runtime.AppGlobals
import functions.Producer
import java.security.Security
import javax.net.ssl.SSLContext
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class NetCoreInitTask(
    private val netCore: NetCore,
    private val kind: Int,
) : Producer {
    /**
     * Kind 0 returns the built OkHttpClient; every other kind returns whatever the last call of
     * its branch yields.
     */
    override fun invoke(): Any = when (kind) {
        0 -> {
            // 0 = init http client
            // ensure security provider is install.
            try {
                // Blocks until kind 1 opens ready; after 30 s the NetCoreException below is
                // caught, so the client is still built with the providers already present.
                if (!netCore.ready.block(30_000)) {
                    throw NetCoreException(3)
                }
                val securityProvider = netCore.mNetCoreImpl.getSecurityProvider() ?: throw NetCoreException(1, 12)
                val existing = Security.getProvider(securityProvider.name)
                // A provider already in place at position 1 under the same name is kept; a
                // different one with that name is removed first, so only one is registered.
                if (existing != securityProvider) {
                    if (existing != null) {
                        Security.removeProvider(existing.name)
                    }
                    Security.insertProviderAt(securityProvider, 1)
                }
            } catch (e: NetCoreException) {
                // go on with the providers already installed
            }
            val tmp = netCore.sslConfig
            val sslContext = SSLContext.getInstance("TLS")
            // The same sslConfig object serves as the only trust manager here and as the socket
            // factory's trust manager and host name verifier below.
            sslContext.init(null, arrayOf(tmp), null)
            val sslSocketFactory = sslContext.socketFactory
            OkHttpClient.Builder().apply {
                dns(netCore.callbackHelper)
                val timeoutMs = 30_000L
                connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                sslSocketFactory(sslSocketFactory, tmp)
                addInterceptor(netCore.logInterceptor)
                hostnameVerifier(tmp)
                retryOnConnectionFailure(true)
            }.build()
        }
        else -> {
            // 1 = basic init
            ThreadChecks.assertMainThread()
            // the log receiver: a log broadcast makes NetCore read its log level again
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) = netCore.updateLogLevel()
            }
            val appCxt = AppGlobals.getAppContext()
            // API 33 and above register through the compat helper; older releases use the plain
            // call.
            if (Build.VERSION.SDK_INT >= 33) {
                ReceiverCompat.registerExportedReceiver(appCxt, receiver, IntentFilter("com.example.log"))
            } else {
                appCxt.registerReceiver(receiver, IntentFilter("com.example.log"))
            }
            // Reads the log level once now, so it is right even before any broadcast arrives.
            netCore.updateLogLevel()
            if (!sorting.ActionBuilder.isServerProcess()) { // the server process has no client of itself
            ServerClient.sharedStateLazy // touch
            // a change of the server package makes NetCore pick its impl again
            ServerClient.instance.addListener(netCore.taskRunner)
            }
            // The impl is chosen before ready opens, so a kind 0 waiter never runs against an
            // unset impl.
            netCore.updateImpl("init")
            netCore.ready.open()
        }
    }

    companion object {
        private const val NTP_PORT = 123
        private const val NTP_PACKET_SIZE = 48
        // Seconds from 1900-01-01 (NTP era 0) to 1970-01-01.
        private const val OFFSET_1900_TO_1970 = (365L * 70L + 17L) * 24L * 60L * 60L

        /**
         * One SNTP (RFC 4330) exchange with [address]. The result's offset maps
         * SystemClock.elapsedRealtime() to the server's clock; its accuracy is the round trip.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun queryNtpTime(address: InetAddress, timeoutMs: Int, source: String): TimeSyncInfo {
            DatagramSocket().use { socket ->
                socket.soTimeout = timeoutMs
                val buffer = ByteArray(NTP_PACKET_SIZE)
                // LI 0, version 3, mode 3 (client)
                buffer[0] = (3 shl 3 or 3).toByte()
                // Wall time is read only once; the response time is derived from monotonic ticks,
                // so a clock change during the exchange does not skew it.
                val requestTime = System.currentTimeMillis()
                val requestTicks = SystemClock.elapsedRealtime()
                writeTimeStamp(buffer, 40, requestTime)
                socket.send(DatagramPacket(buffer, buffer.size, address, NTP_PORT))
                // The response reuses the request buffer, overwriting it.
                val response = DatagramPacket(buffer, buffer.size)
                socket.receive(response)
                val responseTicks = SystemClock.elapsedRealtime()
                val responseTime = requestTime + (responseTicks - requestTicks)

                val leap = (buffer[0].toInt() shr 6) and 0x3
                val mode = buffer[0].toInt() and 0x7
                val stratum = buffer[1].toInt() and 0xff
                // The server echoes our transmit stamp into the originate field, so this equals
                // requestTime to the millisecond.
                val originateTime = readTimeStamp(buffer, 24)
                val receiveTime = readTimeStamp(buffer, 32)
                val transmitTime = readTimeStamp(buffer, 40)
                // Leap 3 means the server clock is unsynchronized, mode 4 is server and 5
                // broadcast, and stratum must lie in 1..15.
                if (leap == 3) throw IOException("SNTP: unsynchronized server")
                if (mode != 4 && mode != 5) throw IOException("SNTP: untrusted mode: $mode")
                if (stratum == 0 || stratum > 15) throw IOException("SNTP: untrusted stratum: $stratum")
                if (transmitTime == 0L) throw IOException("SNTP: zero transmitTime")

                // Example: ticks 1000 to 1100 with the server holding the packet 10 ms gives a
                // round trip of 90 ms.
                val roundTrip = responseTicks - requestTicks - (transmitTime - receiveTime)
                // Example: receive = req+5040, transmit = req+5050, responseTime = req+100 gives
                // (5040 + 4950) / 2 = 4995 ms.
                val clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2
                val ntpTime = responseTime + clockOffset
                // The offset minus responseTicks means that adding elapsedRealtime() later yields
                // the server's time.
                return TimeSyncInfo(ntpTime - responseTicks, roundTrip, source)
            }
        }

        private fun readTimeStamp(buffer: ByteArray, offset: Int): Long {
            var seconds = 0L
            var fraction = 0L
            for (i in 0..3) seconds = (seconds shl 8) or (buffer[offset + i].toLong() and 0xff)
            for (i in 4..7) fraction = (fraction shl 8) or (buffer[offset + i].toLong() and 0xff)
            // An all-zero stamp is returned as 0, which the zero transmitTime check relies on.
            if (seconds == 0L && fraction == 0L) return 0L
            // The 32-bit fraction maps to milliseconds; 0x80000000 gives 500.
            return (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000L / 0x100000000L
        }

        private fun writeTimeStamp(buffer: ByteArray, offset: Int, time: Long) {
            val seconds = time / 1000L + OFFSET_1900_TO_1970
            // Example: time 1500 gives seconds 1 + offset and fraction 500 * 2^32 / 1000 =
            // 0x80000000.
            val fraction = (time % 1000L) * 0x100000000L / 1000L
            for (i in 0..3) buffer[offset + i] = (seconds shr (8 * (3 - i))).toByte()
            for (i in 0..3) buffer[offset + 4 + i] = (fraction shr (8 * (3 - i))).toByte()
        }
    }
}
