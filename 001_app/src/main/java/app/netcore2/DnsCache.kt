/*
 * Answers DNS lookups only from a preset host map. setHosts clears and refills the map under the
 * object's lock, stamping each entry five seconds ahead. resolve reads under the same lock and
 * throws when the domain is absent.
 */
package app.netcore2

import android.os.SystemClock
import app.dns.DnsException
import app.dns.DnsResolver
import com.dorsazo.data.DnsInfo

object DnsCache : DnsResolver {
    // Guarded by the DnsCache lock
    val cache = HashMap<String, DnsInfo>()

    override fun resolve(timeoutInMillis: Int, domain: String): DnsInfo {
        synchronized(this) {
            val info = cache[domain] ?: throw DnsException("Not found", 0)
            // An expired entry is re-stamped five seconds ahead and stored back rather than
            // dropped, so a preset host stays resolvable until the next setHosts.
            if (info.isExpired()) {
                return info.withTimeout(SystemClock.uptimeMillis() + 5_000).also {
                    cache[domain] = it
                }
            }
            return info
        }
    }

    fun setHosts(domains: Map<String, String>) {
        synchronized(this) {
            cache.clear()
            val timeout = SystemClock.uptimeMillis() + 5_000
            domains.forEach { (domain, ip) -> cache[domain] = DnsInfo(domain, listOf(ip), timeout) }
        }
    }

    override fun toString(): String {
        return "MapDns[${cache.size} items]"
    }
}
