package app.http2

import java.net.InetAddress
import okhttp3.Dns

/** Resolves host names for the HTTP client; it is the client's [Dns]. */
interface HostResolver : Dns {
    fun resolveHost(host: String?): List<InetAddress>

    override fun lookup(hostname: String): List<InetAddress> = resolveHost(hostname)
}
