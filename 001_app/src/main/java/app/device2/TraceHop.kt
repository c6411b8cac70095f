package app.device2

import java.net.Inet4Address

/** One reply of a trace probe: who answered, after [rtt] microseconds. */
data class TraceHop(
    @JvmField val address: Inet4Address,
    @JvmField val rtt: Int,
    @JvmField val hostName: String,
)
