package app.dnscache

import com.dorsazo.data.DnsInfo

/**
 * NetCore's cache of DNS answers by domain. Expired entries stay until replaced, so a caller can
 * still fall back on them.
 */
class NetCoreDnsCache(val kind: Int) {
    private val cache = HashMap<String, DnsInfo>()

    @Synchronized
    fun findDns(domain: String): DnsInfo? = cache[domain]

    @Synchronized
    fun addDns(info: DnsInfo) {
        cache[info.domain] = info
    }
}
