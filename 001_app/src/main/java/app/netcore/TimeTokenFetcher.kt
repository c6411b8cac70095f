/*
 * Serves two NetCore queries chosen by kind: 0 fetches time sync and any other value fetches the
 * token. It also resolves hostnames through NetCore's DNS lookup. Time sync is never read from the
 * store; after waiting up to 30 seconds on netCore.ready, it always asks mNetCoreImpl. The token
 * is read from the store first and fetched only on a miss, behind the same wait.
 */
package app.netcore

import app.binding.ParcelDecoder
import app.http2.HostResolver
import app.network2.Fetcher
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.data.Token
import java.net.InetAddress
import java.net.UnknownHostException

class TimeTokenFetcher(val netCore: NetCore, val kind: Int)
    : Fetcher, HostResolver {
    @Throws(UnknownHostException::class)
    override fun resolveHost(host: String?): List<InetAddress> {
        // A null host throws NullPointerException. Lookups use a fixed 30-second timeout.
        return netCore.dnsLookup(30000L, host!!)
    }

    override fun call(): Any? {
        if (0 == kind) {
            // Throws type 3 if ready is not signalled within 30 seconds.
            if (!netCore.ready.block(30000L)) {
                throw NetCoreException(3)
            }
            val timeSync: TimeSyncInfo? = netCore.mNetCoreImpl.getTimeSync(30000L)
            val msg = "NetCore~ Got time:" + timeSync
            if (ParcelDecoder.isLoggable()) {
                ParcelDecoder.logWarning("netcore", null, msg, null)
            }
            return timeSync
        } else {
            val store = netCore.tokenStore
            // A missing entry reads as null and leads to a fresh signin through getToken.
            val cached: Token? = store.read("netcore_token", store.codecOf(Token.serializer())) as Token?
            val ret = if (cached != null) {
                val msg = "NetCore~ Got token-cached:" + cached
                if (ParcelDecoder.isLoggable()) {
                    ParcelDecoder.logWarning("netcore", null, msg, null)
                }
                cached
            } else {
                if (!netCore.ready.block(30000L)) {
                    throw NetCoreException(3)
                }
                val token = netCore.mNetCoreImpl.getToken(30000L)
                val msg = "NetCore~ Got token:" + token
                if (ParcelDecoder.isLoggable()) {
                    ParcelDecoder.logWarning("netcore", null, msg, null)
                }
                token
            }
            return ret
        }
    }
}
