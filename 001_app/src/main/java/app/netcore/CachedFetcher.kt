/*
 * Answers one of four NetCore queries, chosen by kind, by reading a stored copy from the token
 * store first and asking the live implementation only on a miss. Each branch reads its own store
 * key with a codec for its type, and a non-null read is returned as is. On a miss the call waits
 * up to timeoutMs on netCore.ready, then fetches through mNetCoreImpl with the same timeout. Any
 * uncached call therefore succeeds only after the ready signal is raised. Fetched values are
 * logged but not written back to the store here.
 */
package app.netcore

import app.binding.ParcelDecoder
import app.network2.Fetcher
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.Lookup
import com.dorsazo.data.UserInfo

/**
 * kind picks the branch: 1 is environment, 0 is lookup and 2 is user info. Any other value falls
 * through to client info, so kind 7, for example, reads netcore_client.
 */
class CachedFetcher(val netCore: NetCore, val timeoutMs: Long, val kind: Int)
    : Fetcher {
    override fun call(): Any? {
        if (1 == kind) {
            val store = netCore.tokenStore
            // The cast is nullable, so a missing entry gives null and takes the fetch path below.
            val cached: EnvInfo? = store.read("netcore_env", store.codecOf(EnvInfo.serializer())) as EnvInfo?
            val ret = if (cached != null) {
                val msg = "NetCore~ Got envInfo-cached:" + cached
                if (ParcelDecoder.isLoggable()) {
                    ParcelDecoder.logWarning("netcore", null, msg, null)
                }
                cached
            } else {
                // block returns false when timeoutMs passes without the ready signal. Type 3 is
                // the same type that fetchLookup gives socket timeouts.
                if (!netCore.ready.block(timeoutMs)) {
                    throw NetCoreException(3)
                }
                // The same timeoutMs bounds both the wait above and this fetch, so the worst case
                // is about twice timeoutMs.
                val envInfo = netCore.mNetCoreImpl.getEnvInfo(timeoutMs)
                val msg = "NetCore~ Got envInfo:" + envInfo
                if (ParcelDecoder.isLoggable()) {
                    ParcelDecoder.logWarning("netcore", null, msg, null)
                }
                envInfo
            }
            return ret
        } else if (0 == kind) {
            val store = netCore.tokenStore
            val cached: Lookup? = store.read("netcore_lookup", store.codecOf(Lookup.serializer())) as Lookup?
            val ret = if (cached != null) {
                val msg = "NetCore~ Got lookup-cached:" + cached
                if (ParcelDecoder.isLoggable()) {
                    ParcelDecoder.logWarning("netcore", null, msg, null)
                }
                cached
            } else {
                if (!netCore.ready.block(timeoutMs)) {
                    throw NetCoreException(3)
                }
                val lookup = netCore.mNetCoreImpl.getLookup(timeoutMs)
                val msg = "NetCore~ Got lookup:" + lookup
                if (ParcelDecoder.isLoggable()) {
                    ParcelDecoder.logWarning("netcore", null, msg, null)
                }
                lookup
            }
            return ret
        } else if (2 == kind) {
            val store = netCore.tokenStore
            val cached: UserInfo? = store.read("netcore_user", store.codecOf(UserInfo.serializer())) as UserInfo?
            val ret = if (cached != null) {
                val msg = "NetCore~ Got userInfo-cached:" + cached
                if (ParcelDecoder.isLoggable()) {
                    ParcelDecoder.logWarning("netcore", null, msg, null)
                }
                cached
            } else {
                if (!netCore.ready.block(timeoutMs)) {
                    throw NetCoreException(3)
                }
                val userInfo = netCore.mNetCoreImpl.getUserInfo(timeoutMs)
                val msg = "NetCore~ Got userInfo:" + userInfo
                if (ParcelDecoder.isLoggable()) {
                    ParcelDecoder.logWarning("netcore", null, msg, null)
                }
                userInfo
            }
            return ret
        } else {
            val store = netCore.tokenStore
            // This branch follows the same cache-then-fetch order as the others, using the
            // client-info key and codec.
            val cached: ClientInfo? = store.read("netcore_client", store.codecOf(ClientInfo.serializer())) as ClientInfo?
            val ret = if (cached != null) {
                val msg = "NetCore~ Got clientInfo-cached:" + cached
                if (ParcelDecoder.isLoggable()) {
                    ParcelDecoder.logWarning("netcore", null, msg, null)
                }
                cached
            } else {
                if (!netCore.ready.block(timeoutMs)) {
                    throw NetCoreException(3)
                }
                val clientInfo = netCore.mNetCoreImpl.getClientInfo(timeoutMs)
                val msg = "NetCore~ Got clientInfo:" + clientInfo
                if (ParcelDecoder.isLoggable()) {
                    ParcelDecoder.logWarning("netcore", null, msg, null)
                }
                clientInfo
            }
            return ret
        }
    }
}
