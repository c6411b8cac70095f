package app.netcore

import com.dorsazo.data.ClientInfo
import com.dorsazo.data.DnsInfo
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.Lookup
import com.dorsazo.data.NetCoreConfig
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import java.security.Provider
import java.security.cert.X509Certificate

/**
 * What NetCore asks of its backend: the in-process one (NetCoreImpl, NetCoreImpl2), the old
 * service (DorsazoNetCoreClient) or the server's netcore module over IPC (NetCoreProxy).
 */
interface NetCoreApi {
    /** The DNS server list ("dns://..", "http://..") the backend resolves with. */
    fun listNodes(timeout: Long): List<String>

    fun getToken(timeout: Long): Token?

    /** True when the backend's block list holds [apiKey]. */
    fun isApiKeyValid(apiKey: String?): Boolean

    fun getTimeSync(timeout: Long): TimeSyncInfo?

    fun getConfig(): NetCoreConfig?

    /** True when calls of [method] must wait (red-code state). */
    fun isReachable(method: String): Boolean

    fun getLookup(timeout: Long): Lookup?

    fun getEnvInfo(timeout: Long): EnvInfo?

    fun getClientInfo(timeout: Long): ClientInfo?

    fun getUserInfo(timeout: Long): UserInfo?

    /** Filters the trusted certificates by the backend's list. */
    fun convertParams(params: HashMap<String, X509Certificate>): Map<String, X509Certificate>?

    fun resolveDns(timeout: Long, domain: String): DnsInfo?

    fun reconnect()

    fun reportEvent(api: String?, uploadBytes: Int, downloadBytes: Int, uploadTime: Int, downloadTime: Int, state: String)

    fun getSecurityProvider(): Provider?

    fun teardown()
}
