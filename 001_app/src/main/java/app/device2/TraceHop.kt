package app.device2

import java.net.InetAddress

/** One reply of a trace probe: who answered, after [rtt] microseconds. */
data class TraceHop(
    @JvmField val address: InetAddress,
    @JvmField val rtt: Int,
    @JvmField val hostName: String,
)
