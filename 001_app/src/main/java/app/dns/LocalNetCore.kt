package app.dns

import android.os.SystemClock
import com.dorsazo.data.DnsInfo
import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException

/** The system resolver, tried after the configured DNS servers. Answers are kept 60 s. */
class LocalNetCore : DnsResolver {
    @Throws(UnknownHostException::class)
    override fun resolve(timeoutInMillis: Int, domain: String): DnsInfo {
        val ips = InetAddress.getAllByName(domain)
            .filterIsInstance<Inet4Address>()
            .mapNotNull { it.hostAddress }
        if (ips.isEmpty()) throw UnknownHostException(domain)
        return DnsInfo(domain, ips, SystemClock.uptimeMillis() + 60_000, "local")
    }

    override fun toString(): String = "LocalDns"
}
