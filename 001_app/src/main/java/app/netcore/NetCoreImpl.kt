/*
 * Implements NetCoreApi in-process by delegating to the NetCoreManager singleton's caches and
 * helpers. The constructor builds DNS resolvers from the manager's server list and registers a
 * kind-2 EventDispatcher. Through it, manager change events reach `listener` and, for bit 0x200,
 * replace `dnsServers`. Getters wait on a cache with the given timeout and throw
 * NetCoreException(3) when nothing arrives. EventDispatcher's kind-1 branch catches that exception
 * and treats it as no change.
 */
package app.netcore

import java.security.cert.X509Certificate
import android.os.SystemClock
import app.binding.ParcelDecoder as Log
import app.core.ServerState
import app.dns.DnsResolver
import app.net2.NetDeviceHelper
import app.netcore2.NetCoreManager
import app.netcore2.NtpManager
import app.runtime.AppGlobals
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.DnsInfo
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.Lookup
import com.dorsazo.data.NetCoreConfig
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import com.dorsazo.server.report.ReportManager
import com.dorsazo.server.report.UmengReporter
import java.io.IOException
import java.security.Provider
import java.util.HashMap
import java.util.Locale

class NetCoreImpl(name: String) : NetCoreApi {
    /**
     * Together with `providerError`, this memoizes getSecurityProvider's outcome, so the lookup is
     * attempted at most once. teardown clears `provider` but not `providerError`.
     */
    var provider: Provider? = null
    var providerError: NetCoreException? = null
    val manager = NetCoreManager.getInstance()

    var dnsServers: List<DnsResolver>

    /**
     * Receives the errors and changes relayed by the kind-2 dispatcher registered in init; while
     * null, they are dropped.
     */
    var listener: EventDispatcher? = null

    init {
        dnsServers = ArrayList(NetDeviceHelper.getSharedConfig().buildServers(manager.dnsServers))
        // `dnsServers` is assigned before this registration, so a 0x200 event arriving right away
        // finds the field initialized. teardown does not unregister this dispatcher.
        manager.addListener(EventDispatcher(2, this))
    }

    override fun listNodes(timeout: Long): List<String> {
        return manager.dnsServers
    }

    override fun getToken(timeout: Long): Token {
        // A null from the await, after waiting up to `timeout`, becomes NetCoreException(3).
        return manager.tokenCache.await(timeout) ?: 
            throw NetCoreException(3)
    }
    
    override fun isApiKeyValid(apiKey: String?): Boolean {
        // A null key returns false without asking the manager.
        return manager.isBlocked(apiKey ?: return false)
    }
    
    override fun getTimeSync(timeout: Long): TimeSyncInfo {
        val ntp = NtpManager.getInstance()
        // without preset info, wait for the sync to finish
        val info = ntp.mockTimeInfo
            ?: if (ntp.ready.block(timeout)) ntp.lastSyncInfo else null
        return info ?:
            throw NetCoreException(3)
    }

    override fun getConfig(): NetCoreConfig? {
        return NetCoreManager.CONFIG
    }

    override fun isReachable(method: String): Boolean {
        return manager.shouldDelayApi(method)
    }

    override fun getLookup(timeout: Long): Lookup {
        return manager.lookupCache.await(timeout) ?: 
            throw NetCoreException(3)
    }

    override fun getEnvInfo(timeout: Long): EnvInfo {
        return manager.envCache.await(timeout) ?: 
            throw NetCoreException(3)
    }

    override fun getClientInfo(timeout: Long): ClientInfo {
        return manager.clientInfoCache.await(timeout) ?: 
            throw NetCoreException(3)
    }

    override fun getUserInfo(timeout: Long): UserInfo {
        return manager.userCache.await(timeout) ?: 
            throw NetCoreException(3)
    }

    override fun convertParams(params: HashMap<String, X509Certificate>): Map<String, X509Certificate>? {
        return manager.loadCertificates()
    }

    override fun resolveDns(timeout: Long, domain: String): DnsInfo? {
        // The manager's cache is consulted first; only a miss goes to the resolvers.
        val dnsInfo = manager.resolveDns(domain)
        if (dnsInfo != null) {
            return dnsInfo
        }
        // The list is read under the same monitor used for the comparison below, so a swap between
        // the two steps is detected.
        var currentDnsServers = synchronized(this) {
            dnsServers
        }
        var stateChanged: Boolean
        // start over with the new servers when the list changed meanwhile
        do {
            stateChanged = false
            for (resolver in currentDnsServers) {
                synchronized(this) {
                    // Checked before each resolver attempt. If the list was replaced, the loop
                    // restarts from the first resolver of the new list.
                    if (currentDnsServers != dnsServers) {
                        currentDnsServers = dnsServers
                        stateChanged = true
                    }
                }
                if (stateChanged) {
                    break
                }
                try {
                    // The first resolver that doesn't throw decides the result, even if its answer
                    // is null. Only an IOException moves on to the next resolver.
                    val answer = resolver.resolve(timeout.toInt(), domain)
                    if (answer != null) {
                        val now = SystemClock.uptimeMillis()
                        // An answer expiring 25 h after now is 90,000,000 ms ahead, more than
                        // 86,400,000, so it is returned but not cached.
                        if (answer.timeoutAt - now > 1000L * 60L * 60L * 24L) {
                            // answers valid for more than a day are not cached
                        } else {
                            manager.dnsRegistry.put(answer.domain, answer)
                        }
                    }
                    return answer
                } catch (e: IOException) {
                    val msg = "Can't dns for $domain use $resolver"
                    if (Log.isDebug()) {
                        Log.i("netcore", e, msg, null as Array<Any>?)
                    }
                }
            }
        } while (stateChanged)
        // Reached when every resolver threw IOException or the list is empty.
        throw NetCoreException(2, 11, "", null)
    }

    override fun reconnect() {
        manager.refetch2()
    }

    override fun reportEvent(api: String?, uploadBytes: Int, downloadBytes: Int, uploadTime: Int, downloadTime: Int, state: String) {
        UmengReporter.getInstance().onApiRequest(AppGlobals.getPackageName(), api, uploadBytes, downloadBytes, uploadTime, downloadTime, state)
        // Times become seconds: `t` is epoch seconds with three decimals (12345 ms gives 12.345),
        // and 1500 ms of upload time gives ut 1.5.
        val data = "{\"pkg\":\"${AppGlobals.getPackageName()}\", \"v\":\"${ServerState.serverHost}\", " +
                "\"m\":\"$api\", " +
                "\"t\":${String.format(Locale.CHINA, "%.3f", System.currentTimeMillis() / 1000.0)}, " +
                "\"ub\":$uploadBytes, \"db\":$downloadBytes, " +
                "\"ut\":${uploadTime / 1000f}, \"dt\":${downloadTime / 1000f}, " +
                "\"rst\":\"$state\"}"
        ReportManager.get().reportEvent(AppGlobals.getPackageName(), "api_request", data)

        // Posted to the main scope rather than run on the caller's thread; a null api is reported
        // as an empty string.
        AppGlobals.getMainScope().post { manager.reportApiState(api ?: "", state) }
    }

    override fun getSecurityProvider(): Provider {
        val p = provider
        if (p != null) {
            return p
        }
        val error = providerError
        if (error != null) {
            throw error
        }
        // Only under the one package name compared here is a provider loaded reflectively through
        // a static newProvider. Any Throwable there becomes a memoized NetCoreException(1, 12)
        // carrying the cause. Other packages get the same exception without a cause.
        if (AppGlobals.getPackageName() == "com.dorsazo.server") {
            try {
                val clazz = NetCoreImpl::class.java.classLoader!!.loadClass("com.dorsazo.server.security.ConscryptProvider")
                val method = clazz.getDeclaredMethod("newProvider")
                val np = method.invoke(null) as Provider
                provider = np
                return np
            } catch (t: Throwable) {
                providerError = NetCoreException(1, 12,
                        "Conscrypt not usable in local impl.", t)
                throw providerError!!
            }
        } else {
            providerError = NetCoreException(1, 12,
                    "Conscrypt not usable in local impl.", null)
            throw providerError!!
        }
    }


    /**
     * Clears the listener and the memoized provider; providerError and the manager registration
     * remain.
     */
    override fun teardown() {
        listener = null
        provider = null
    }
}
