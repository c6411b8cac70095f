/*
 * Bridges NetCoreApi calls to a remote netcore module reached through a binder, turning binder and
 * service failures into NetworkException or NetCoreException. Each query waits for the module via
 * awaitModule, casts it to NetCoreModule and calls one method on it. On connect, onModuleConnected
 * registers a callback, swaps in a new resolver list and notifies the listener through the main
 * scope. resolveDns reads that resolver list to fall back on local resolution. The security
 * provider is loaded by reflection from another package, and its result or failure is cached in
 * fields that teardown clears.
 */
package app.netcore

import android.content.Context
import android.os.IBinder
import android.os.IInterface
import android.os.RemoteException
import app.ipc.IDorsazoServer
import app.job.FunctionArgTask
import app.binding.ParcelDecoder as AppLog
import app.netcore.ipc.NetCoreModule
import app.netcore.ipc.NetCoreModuleProxy
import app.network2.NetworkException
import app.runtime.AppGlobals
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.DnsInfo
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.Lookup
import com.dorsazo.data.NetCoreConfig
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import dorsazo.client.DorsazoServerClient
import dorsazo.client.ModuleConnector
import dorsazo.client.RemoteServiceException
import java.io.ByteArrayInputStream
import java.io.IOException
import java.security.Provider
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * Client side of the `netcore` module connection: forwards queries to the remote
 * module and falls back to the local DNS resolvers when the module has no answer.
 */
class NetCoreProxy(@JvmField val netCore: NetCore) :
    ModuleConnector("netcore"), NetCoreApi {

    /**
     * Receives change and error notifications, both posted through scheduler; while this is null
     * no notification is sent.
     */
    @JvmField var listener: EventDispatcher? = null

    /**
     * Cached result of getSecurityProvider; once set, later calls return it without loading
     * classes again.
     */
    @JvmField var conscryptProvider: Provider? = null

    /**
     * Cached failure of getSecurityProvider; while set and no provider is cached, each call
     * rethrows this same exception instead of retrying, until teardown clears it.
     */
    @JvmField var providerError: NetCoreException? = null

    // Local DNS resolvers, rebuilt from the module's server list on connect.
    @JvmField var dnsServers = netCore.buildServers(netCore.defaultServers)

    /**
     * Scope from AppGlobals.getMainScope on which listener callbacks are posted.
     */
    @JvmField val scheduler = AppGlobals.getMainScope()

    /**
     * Held in a val, so the same callback instance is registered each time a module connects.
     */
    @JvmField val binderCallback = NetCoreCallbackStub(this)

    /**
     * Clearing both cached provider fields lets a later getSecurityProvider try loading again.
     */
    override fun teardown() {
        listener = null
        providerError = null
        conscryptProvider = null
        DorsazoServerClient.instance.unregisterModule(this)
    }

    override fun toInterface(binder: IBinder): NetCoreModule {
        // Use the local implementation when in-process, else wrap the binder in a proxy.
        val local = binder.queryLocalInterface("com.dorsazo.module.netcore.INetCoreModule")
        if (local is NetCoreModule) return local
        val proxy = NetCoreModuleProxy()
        proxy.remote = binder
        return proxy
    }

    /**
     * Example: the module returns [a, b], so dnsServers is rebuilt from those two; a null or empty
     * list keeps the previous resolvers, from netCore.defaultServers or an earlier connect.
     */
    override fun onModuleConnected(module: IInterface) {
        module as NetCoreModule
        module.registerCallback(binderCallback, 1057)
        // Keep the previous server list when the module reports none.
        module.getAddresses()?.takeIf { it.isNotEmpty() }?.let {
            @Suppress("UNCHECKED_CAST")
            dnsServers = netCore.buildServers(it as List<String>)
        }
        // Without a listener nothing is posted; otherwise dispatchChange runs later on scheduler
        // with argument 2047.
        val dispatcher = listener ?: return
        scheduler.post(FunctionArgTask(dispatcher::dispatchChange, 2047))
    }

    /**
     * Pattern shared by the id-based getters: a negative id is clamped, so -5 passes 0 to
     * awaitModule. A null reply or RemoteException becomes NetworkException, and
     * RemoteServiceException is mapped by NetCoreException.fromStatus.
     */
    override fun getUserInfo(id: Long): UserInfo {
        try {
            return (awaitModule(id.coerceAtLeast(0L)) as NetCoreModule).getUserInfo() ?: throw NetworkException()
        } catch (e: RemoteException) {
            throw NetworkException()
        } catch (e: RemoteServiceException) {
            throw NetCoreException.fromStatus(e)
        }
    }

    override fun getToken(id: Long): Token {
        try {
            return (awaitModule(id.coerceAtLeast(0L)) as NetCoreModule).getToken() ?: throw NetworkException()
        } catch (e: RemoteException) {
            throw NetworkException()
        } catch (e: RemoteServiceException) {
            throw NetCoreException.fromStatus(e)
        }
    }

    override fun getConfig(): NetCoreConfig {
        try {
            return (awaitModule(0L) as NetCoreModule).getConfig() ?: throw NetworkException()
        } catch (e: RemoteException) {
            throw NetworkException()
        } catch (e: RemoteServiceException) {
            throw NetCoreException.fromStatus(e)
        }
    }

    override fun getClientInfo(id: Long): ClientInfo {
        try {
            return (awaitModule(id.coerceAtLeast(0L)) as NetCoreModule).getClientInfo() ?: throw NetworkException()
        } catch (e: RemoteException) {
            throw NetworkException()
        } catch (e: RemoteServiceException) {
            throw NetCoreException.fromStatus(e)
        }
    }

    override fun getEnvInfo(id: Long): EnvInfo {
        try {
            return (awaitModule(id.coerceAtLeast(0L)) as NetCoreModule).getEnvInfo() ?: throw NetworkException()
        } catch (e: RemoteException) {
            throw NetworkException()
        } catch (e: RemoteServiceException) {
            throw NetCoreException.fromStatus(e)
        }
    }

    override fun getTimeSync(id: Long): TimeSyncInfo {
        try {
            return (awaitModule(id.coerceAtLeast(0L)) as NetCoreModule).getTimeSync() ?: throw NetworkException()
        } catch (e: RemoteException) {
            throw NetworkException()
        } catch (e: RemoteServiceException) {
            throw NetCoreException.fromStatus(e)
        }
    }

    override fun getLookup(id: Long): Lookup {
        try {
            return (awaitModule(id.coerceAtLeast(0L)) as NetCoreModule).getLookup() ?: throw NetworkException()
        } catch (e: RemoteException) {
            throw NetworkException()
        } catch (e: RemoteServiceException) {
            throw NetCoreException.fromStatus(e)
        }
    }

    /**
     * Returns the module's raw address list as strings; an empty list is returned as is, and only
     * null fails.
     */
    override fun listNodes(id: Long): List<String> {
        try {
            return (awaitModule(id.coerceAtLeast(0L)) as NetCoreModule).getAddresses() as List<String>? ?: throw NetworkException()
        } catch (e: RemoteException) {
            throw NetworkException()
        } catch (e: RemoteServiceException) {
            throw NetCoreException.fromStatus(e)
        }
    }

    /**
     * The timeout reaches only the local resolvers; awaitModule always gets 5000.
     */
    override fun resolveDns(timeout: Long, domain: String): DnsInfo {
        val module = awaitModule(5000L) as NetCoreModule
        val cached = try {
            module.getDnsInfo(domain)
        } catch (e: RemoteException) {
            throw NetworkException()
        }
        // A cached answer that is present and not expired skips local resolution; a null or
        // expired one falls through to the resolvers.
        if (cached != null && !cached.isExpired()) {
            return cached
        }
        // Reads the field under this object's monitor into a local, so the loop iterates one list
        // even if onModuleConnected assigns a new one meanwhile.
        val servers = synchronized(this) { dnsServers }
        // Try each local resolver in turn and hand the first answer back to the module.
        for (resolver in servers) {
            // Long to Int narrowing keeps only the low 32 bits, so 5_000_000_000 becomes
            // 705032704.
            val timeoutMs = timeout.toInt()
            try {
                val info = resolver.resolve(timeoutMs, domain)
                module.setDns(info)
                return info
            } catch (e: RemoteException) {
                throw NetworkException()
            } catch (e: IOException) {
                val message = "Can't dns for $domain use $resolver"
                if (AppLog.isEnabled()) {
                    AppLog.log("netcore", null, message, null)
                }
            }
        }
        // Reached when every resolver failed with IOException or the resolver list was empty.
        throw NetCoreException(2, 11, "", null)
    }

    override fun reportEvent(
        eventName: String?,
        status: Int,
        total: Int,
        current: Int,
        priority: Int,
        state: String,
    ) {
        // Older servers get no report. Any throwable, including one from awaitModule, is
        // swallowed, so callers never see an exception.
        if (server.serverVersion < 20002100) return
        try {
            (awaitModule(1L) as NetCoreModule).configureInterface(eventName, status, total, current, priority, state)
        } catch (e: Throwable) {
            // best-effort
        }
    }

    /**
     * Returns the cached provider or rethrows the cached failure. Otherwise it loads the provider
     * class from the com.dorsazo.server package and calls its newProvider.
     */
    override fun getSecurityProvider(): Provider {
        conscryptProvider?.let { return it }
        providerError?.let { throw it }
        // CONTEXT_INCLUDE_CODE gives the package context a class loader for that package's
        // classes; invoke(null) calls newProvider as a static method.
        try {
            val loader = AppGlobals.getAppContext()
                .createPackageContext("com.dorsazo.server", Context.CONTEXT_INCLUDE_CODE or Context.CONTEXT_IGNORE_SECURITY)
                .getClassLoader()
            val provider = loader.loadClass(
                "com.dorsazo.server.security.ConscryptProvider"
            ).getDeclaredMethod("newProvider").invoke(null) as Provider
            conscryptProvider = provider
            return provider
        } catch (t: Throwable) {
            // Any failure, including a missing class or a failed cast, is wrapped and stored, so
            // later calls throw the same exception until teardown.
            val e = NetCoreException(1, 12, "Conscrypt not usable in ipc impl.", t)
            providerError = e
            throw e
        }
    }

    /**
     * Narrows the client's certificates to entries the server lists. Example: the client has {a,
     * b} and the server lists [b, c]. b keeps the server's decodable certificate or else the
     * client's, c is added only if the server supplies decodable bytes, and a is dropped.
     */
    override fun convertParams(
        clientWhitelist: HashMap<String, X509Certificate>
    ): Map<String, X509Certificate> {
        // Below this server version, with no connected module, or with a null server list, the
        // client map is returned unchanged; an empty server list instead yields an empty map.
        if (DorsazoServerClient.instance.serverVersion < 20020200) return clientWhitelist
        val module = module as NetCoreModule? ?: return clientWhitelist
        // Entries the server knows, with the server's certificate taking precedence.
        val serverWhitelist = HashSet<String>((module.interfaces ?: return clientWhitelist) as List<String>)
        val subset = HashMap<String, X509Certificate>()
        val cf = CertificateFactory.getInstance("X.509")
        for (entry in serverWhitelist) {
            // The client certificate goes in first so that a decodable server certificate fetched
            // next overwrites it.
            clientWhitelist[entry]?.let { subset[entry] = it }
            (this.module as NetCoreModule?)?.fetchBytes(entry)?.let { bytes ->
                try {
                    subset[entry] = cf.generateCertificate(ByteArrayInputStream(bytes)) as X509Certificate
                } catch (t: Throwable) {
                    // Undecodable server cert => drop it from the subset.
                }
            }
        }
        return if (subset.isEmpty()) HashMap() else subset
    }

    override fun reconnect() {
        // Unlike the other version-gated calls, nothing is caught here, so any exception from
        // awaitModule or restart reaches the caller.
        if (server.serverVersion < 20001500) return
        (awaitModule(30000L) as NetCoreModule).restart()
    }

    /**
     * False comes back for servers below the version gate, for any failure and for a negative
     * answer alike.
     */
    override fun isApiKeyValid(accessToken: String?): Boolean {
        if (server.serverVersion < 20003900) return false
        return try {
            (awaitModule(1L) as NetCoreModule).isReachable(accessToken)
        } catch (t: Throwable) {
            // best-effort
            false
        }
    }

    /**
     * Same gating and best-effort handling as isApiKeyValid, with a higher minimum server version.
     */
    override fun isReachable(method: String): Boolean {
        if (server.serverVersion < 20019800) return false
        return try {
            (awaitModule(1L) as NetCoreModule).isBlocked(method)
        } catch (t: Throwable) {
            // best-effort
            false
        }
    }

    /**
     * Posts dispatchError only when the new server is non-null, a listener is set, the version
     * gate passes, a module is connected and it reports a non-null state; otherwise nothing
     * happens.
     */
    override fun onServiceChanged(server: IDorsazoServer?) {
        if (server == null) return
        val dispatcher = listener ?: return
        if (DorsazoServerClient.instance.serverVersion < 20005000) return
        val fatal = (module as NetCoreModule? ?: return).getState() ?: return
        scheduler.post(FunctionArgTask(dispatcher::dispatchError, fatal))
    }
}
