package app.dns

import com.dorsazo.data.DnsInfo
import java.io.IOException

/** One way of resolving a domain (UDP server, HTTP DNS, the system, a fixed map). */
interface DnsResolver {
    @Throws(IOException::class)
    fun resolve(timeoutInMillis: Int, domain: String): DnsInfo
}
