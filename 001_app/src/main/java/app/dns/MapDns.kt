/*
 * Resolves domains only from a private in-memory map, with each lookup synchronized on the
 * instance.
 */
package app.dns

import android.os.SystemClock
import com.dorsazo.data.DnsInfo

class MapDns : DnsResolver {
    private val cache =
        HashMap<String, DnsInfo>()

    @Throws(DnsException::class)
    @Synchronized
    override fun resolve(timeoutInMillis: Int, domain: String): DnsInfo {
        var ip = cache[domain]
        // An unknown domain throws with code 0; this class only replaces existing entries and
        // never adds new ones.
        if (ip == null) {
            throw DnsException("Not found", 0)
        }
        if (ip.isExpired()) {
            // An expired entry is kept, renewed to expire 5000 ms later on the uptime clock, and
            // stored back.
            ip = ip.withTimeout(SystemClock.uptimeMillis() + 5000)
            cache[domain] = ip
        }
        return ip
    }

    override fun toString(): String {
        return "MapDns[${cache.size} items]"
    }
}
