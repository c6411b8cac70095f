/*
 * Implements NetCoreApi from local resources. The environment comes from the bundled env.json
 * asset. Node lookups and client registration go over HTTP through NetCore's client and callApi.
 * DNS goes through resolvers built once from NetCore's default servers. Most methods call back
 * into mNetCore (getEnvInfo, getClientInfo, getUserInfo) rather than into this class, so their
 * results pass through whatever NetCore does around those calls. The usual order is environment,
 * then client info derived from it, then user info from registering that client, then a token
 * signed in with the user's api key. Several members give fixed answers: no event reporting, no
 * reconnect, and false for reachability and key checks.
 */
package app.netcore

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import java.security.cert.X509Certificate
import android.content.Context
import android.content.res.AssetManager
import android.os.Build
import android.text.TextUtils
import app.api.ApiHandler
import app.binding.ParcelDecoder
import app.dns.DnsResolver
import kotlinx.serialization.SerializationException
import okhttp3.OkHttpClient
import okhttp3.Request
import app.json.JsonUtils
import app.json2.JsonCodec
import app.net2.NetDeviceHelper
import app.network2.NetworkHelper
import app.pkg2.AppUtils
import app.pkg2.Broadcaster
import app.runtime.AppGlobals
import app.util6.ArrayUtils
import app.util6.ListUtils
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.DnsInfo
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.Lookup
import com.dorsazo.data.LookupRst
import com.dorsazo.data.NetCoreConfig
import com.dorsazo.data.RedCodeNode
import com.dorsazo.data.RedCodeRst
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import okhttp3.MediaType
import okhttp3.RequestBody
import java.io.IOException
import java.net.SocketTimeoutException
import java.security.Provider
import java.util.TimeZone

class NetCoreImpl2(val mNetCore: NetCore) : NetCoreApi {
    /**
     * Built once in init; resolveDns tries these resolvers in list order.
     */
    val dnsResolvers: ArrayList<DnsResolver>
    /**
     * Cached provider, set only by a successful getSecurityProvider and cleared by teardown.
     */
    var conscrypt: Provider? = null
    /**
     * Cached first failure of getSecurityProvider. Once it is set, every later call rethrows this
     * same exception, and teardown does not clear it.
     */
    var conscryptError: NetCoreException? = null

    init {
        dnsResolvers = mNetCore.buildServers(mNetCore.defaultServers)
    }

    /**
     * Ignores flags and returns NetCore's default server list.
     */
    override fun listNodes(flags: Long): List<String> {
        return mNetCore.defaultServers
    }

    override fun getLookup(timeoutMs: Long): Lookup? {
        if (!Broadcaster.getInstance().isConnected()) {
            throw NetCoreException(2)
        }
        // Only the first environment's base urls are used. An empty envList throws
        // IndexOutOfBoundsException before any request is made.
        return fetchLookup(timeoutMs, mNetCore.getEnvInfo(timeoutMs).envList[0].baseUrls)
    }

    fun fetchLookup(timeoutMs: Long, baseUrls: List<String>): Lookup? {
        if (!Broadcaster.getInstance().isConnected()) {
            throw NetCoreException(2)
        }
        var api: UserInfo? = null
        var cli: ClientInfo? = null
        val client: OkHttpClient = mNetCore.getHttpClient(timeoutMs)
        var ret: NetCoreException? = null
        // User and client info are optional here. Any failure leaves them null, and the request
        // then goes out without the uid and did query. The -2L timeout is passed to NetCore
        // unchanged.
        try {
            api = mNetCore.getUserInfo(-2L)
            cli = mNetCore.getClientInfo(-2L)
        } catch (t: Throwable) {
        }
        // Try each base url in turn; the last failure is reported if none succeeds.
        for (baseUrl in baseUrls) {
            // For example, with urls A and B, a timeout on A records type 3 and a good answer from
            // B then returns at once. If B instead fails to parse, type 6 replaces the type 3 and
            // is thrown.
            try {
                val url: String = if (api != null && cli != null) {
                    "$baseUrl/get_system_live_nodes?uid=${api.userId}&did=${cli.did}"
                } else {
                    "$baseUrl/get_system_live_nodes"
                }
                val opt = Request.Builder()
                opt.get()
                opt.url(url)
                // A null body skips to the next base url without recording an error.
                val body = client.newCall(opt.build()).execute().body ?: continue
                val text = body.string()
                val lookup = JsonUtils.create(JsonCodec.Default).decode(text,
                    LookupRst.serializer()) as LookupRst
                val nodes = ArrayList<Lookup.Node>()
                // Flattens the keyed groups into one list, keeping each group's key on its nodes.
                // A node with neither ipAddr nor baseUrl is dropped and logged.
                for ((key, vv) in lookup.data) {
                    for (node in vv) {
                        if (TextUtils.isEmpty(node.ipAddr) &&
                            TextUtils.isEmpty(node.baseUrl)) {
                            val msg = "LocalNetcoreImpl~ Lookup~ ignore " +
                                "node: $key -> $node"
                            if (ParcelDecoder.isLoggable()) {
                                ParcelDecoder.logError("netcore", null, msg, null)
                            }
                            continue
                        }
                        nodes.add(Lookup.Node(key, node.nodeId, node.ipAddr,
                            node.port, node.baseUrl, node.cDomain, node.cHost, node.cPort))
                    }
                }
                // Reported as SerializationException so the catch below maps it to type 6, and the
                // next base url is still tried.
                if (nodes.isEmpty()) {
                    throw SerializationException(FETCH_EMPTY_MSG)
                }
                var delay = Lookup.Delay()
                // The same text is decoded a second time as RedCodeRst to read the FSRC delay
                // settings. Only the first node under FSRC is used, and without one the default
                // Delay stays.
                if (lookup.data.containsKey("FSRC")) {
                    val rc = JsonUtils.create(JsonCodec.Default).decode(text,
                        RedCodeRst.serializer()) as RedCodeRst
                    val node: RedCodeNode? = rc.data["FSRC"]?.let { ListUtils.firstOrNull(it) }
                    var rs = 0
                    var re = 0
                    if (null != node) {
                        // interRange counts only when it has exactly two entries. For example,
                        // [30, 90] gives rs 30 and re 90, while [30] leaves both at 0.
                        if (node.interRange.size == 2) {
                            rs = node.interRange[0]
                            re = node.interRange[1]
                        }
                        delay = Lookup.Delay(node.redCode, node.interTm, rs, re)
                    }
                }
                return Lookup(nodes, delay)
            } catch (error: Throwable) {
                error.printStackTrace()
                val emsg = "Can't fetchLookup use $baseUrl"
                if (ParcelDecoder.isLoggable()) {
                    ParcelDecoder.logVerbose("LocalNetcoreImpl", error, emsg, null)
                }
                // The error type follows the exception class, checked in this order.
                // SocketTimeoutException is an IOException, so it must come before the IOException
                // case to keep type 3.
                ret = when (error) {
                    is SocketTimeoutException ->
                        NetCoreException(3, 0, "", error)
                    is SerializationException ->
                        NetCoreException(6, 0, "", error)
                    is IOException ->
                        NetCoreException(2, 0, "", error)
                    else ->
                        NetCoreException(1, 0, "", error)
                }
            }
        }
        // ret is still null only when baseUrls is empty or every url returned a null body.
        if (ret == null) {
            ret = NetCoreException(1, 0, "Can't fetchLookup use env.Json!", null)
        }
        throw ret
    }

    /**
     * Events are dropped; nothing is sent.
     */
    override fun reportEvent(event: String?, timeMs: Int, eventParam: Int,
                             ruleId: Int, periodId: Int, state: String) {
        return
    }

    override fun getClientInfo(timeoutMs: Long): ClientInfo? {
        val envInfo = mNetCore.getEnvInfo(timeoutMs)
        val didFrom = envInfo.myDevice()?.didFrom
        var sn = if (didFrom == "wlanMac") NetworkHelper.getWlanMacAddress() else NetworkHelper.getWlanMacAddress()
        // Without a MAC no client info can be built, so this fails with type 1.
        if (sn == null) {
            throw NetCoreException(1, 0, "Can't get mac!", null)
        }
        var mac = AppUtils.deviceIdFromMac(sn, true)
        var type = "Android"
        var width = "2"
        // On a model listed in knownDevices, both the did and the serial are replaced by preset
        // values, whatever MAC was read.
        if (ArrayUtils.contains(NetCore.knownDevices, Build.MODEL)) {
            mac = NetCore.presetDid()
            sn = "00:00:00:00:00:03"
        }
        // A screen whose smallest side is at least 600dp counts as a tablet. A 720dp device
        // reports AndroidPad and width 12, while a 411dp phone keeps Android and 2.
        if (AppGlobals.getAppContext().getResources().getConfiguration()
                .smallestScreenWidthDp >= 600) {
            type = "AndroidPad"
            width = "12"
        }
        return ClientInfo(sn, mac, type, width)
    }

    @Throws(NetCoreException::class)
    fun registerClient(client: OkHttpClient, clientInfo: ClientInfo): UserInfo {
        if (!Broadcaster.getInstance().isConnected()) {
            throw NetCoreException(2)
        }
        val MEDIA_TYPE = "application/x-www-form-urlencoded".toMediaType()
        val body = clientInfo.jsonForApi.toRequestBody(MEDIA_TYPE)
        val r = ClientRequestBuilder(clientInfo, body, 0)
        return mNetCore.callApi(client, "US", "register_client", r,
            ApiHandler(3), ApiHandler(7)) as UserInfo
    }

    override fun getUserInfo(timeoutMs: Long): UserInfo? {
        val clientInfo: ClientInfo = mNetCore.getClientInfo(timeoutMs)
        val client: OkHttpClient = mNetCore.getHttpClient(timeoutMs)
        try {
            return registerClient(client, clientInfo)
        } catch (e: NetCoreException) {
            // Only type 6 with code 414 falls back to restore_client; every other failure is
            // rethrown unchanged.
            if (e.type != 6 || e.code != 414) {
                throw e
            }
            if (!Broadcaster.getInstance().isConnected()) {
                throw NetCoreException(2)
            }
            // The restore body carries only the did and MAC, unlike the registration body.
            val body = ("client_id=" + clientInfo.did + "&mac_addr=" + clientInfo.mac).toRequestBody("application/x-www-form-urlencoded".toMediaType())
            val r = ClientRequestBuilder(clientInfo, body, 2)
            // The !! turns a null result into a NullPointerException rather than a
            // NetCoreException.
            val rst = mNetCore.callApi(client, "US", "restore_client", r,
                ApiHandler(5), NetCore.defaultErrorHandler)!!
            return rst as UserInfo
        }
    }

    override fun getToken(timeoutMs: Long): Token? {
        if (!Broadcaster.getInstance().isConnected()) {
            throw NetCoreException(2)
        }
        val MEDIA_TYPE = "application/x-www-form-urlencoded".toMediaType()
        // Order matters here: client info comes first, then user info, which may itself register
        // or restore the client. The user's apiKey becomes client_key.
        val cli: ClientInfo = mNetCore.getClientInfo(timeoutMs)
        val api: UserInfo = mNetCore.getUserInfo(timeoutMs)
        val client: OkHttpClient = mNetCore.getHttpClient(timeoutMs)
        // The timezone is the device's default ID, and client_info repeats the client's
        // jsonForApi.
        val params = "client_id=" + cli.did +
            "&client_key=" + api.apiKey +
            "&client_timezone=" + TimeZone.getDefault().getID() +
            "&force_act=0" +
            "&client_info=" + cli.jsonForApi
        val body = params.toRequestBody(MEDIA_TYPE)
        val r = ClientRequestBuilder(cli, body, 1)
        val rst = mNetCore.callApi(client, "US", "signin_client", r,
            ApiHandler(4), NetCore.defaultErrorHandler)!!
        return rst as Token
    }

    override fun getTimeSync(timeoutMs: Long): TimeSyncInfo? {
        // Delegates straight back to NetCore's time sync.
        return mNetCore.syncTime(timeoutMs)
    }

    override fun reconnect() {
        // There is no-reconnect ability in local impl
        return
    }

    override fun isReachable(method: String): Boolean {
        // Always reports unreachable, whatever the method.
        return false
    }

    override fun getConfig(): NetCoreConfig? {
        return NetCore.defaultConfig
    }

    @Throws(NetCoreException::class)
    override fun resolveDns(timeoutMs: Long, domain: String): DnsInfo? {
        val servers = dnsResolvers
        // Resolvers are tried in order. An IOException moves on to the next one, while any other
        // exception escapes at once. If all of them fail, type 2 with code 11 is thrown.
        for (resolver in servers) {
            // timeoutMs is narrowed to Int for the resolver.
            val timeout = timeoutMs.toInt()
            try {
                val rst = resolver.resolve(timeout, domain)
                val msg = "LocalNetcoreImpl~ dnsLookup use $resolver, rst: $rst"
                if (ParcelDecoder.isLoggable()) {
                    ParcelDecoder.logVerbose("netcore", null, msg, null)
                }
                return rst
            } catch (e: IOException) {
            }
        }
        throw NetCoreException(2, 11, "", null)
    }

    override fun convertParams(params: HashMap<String, X509Certificate>): Map<String, X509Certificate>? {
        // Returns the same map when it holds a lets-encrypt entry, otherwise a new empty map. For
        // example, {lets-encrypt, other} comes back whole, while {other} gives {}.
        if (params.containsKey("lets-encrypt")) {
            return params
        }
        return HashMap()
    }

    override fun getSecurityProvider(): Provider? {
        // The first outcome is cached: a loaded provider is returned again and a recorded failure
        // is rethrown. The class load is attempted only while neither is set.
        if (conscrypt != null) return conscrypt
        if (conscryptError != null) throw conscryptError!!
        // In any package other than the server package, the provider is refused without trying to
        // load it.
        if (AppGlobals.getPackageName() != "com.dorsazo.server") {
            conscryptError = NetCoreException(1, 12, "Conscrypt not usable in local impl.", null)
            throw conscryptError!!
        }
        try {
            // Loads the provider class by name and calls its static newProvider method through
            // reflection. Any failure, including a missing class, is recorded as code 12.
            val clazz = javaClass.getClassLoader()!!.loadClass(
                "com.dorsazo.server.security.ConscryptProvider")
            conscrypt = clazz.getDeclaredMethod("newProvider").invoke(null) as Provider
            return conscrypt
        } catch (e: Throwable) {
            conscryptError = NetCoreException(1, 12, "Conscrypt not usable in local impl.", e)
            throw conscryptError!!
        }
    }

    override fun teardown() {
        // The next getSecurityProvider call loads the provider again, unless a failure is already
        // recorded.
        conscrypt = null
    }

    override fun getEnvInfo(timeoutMs: Long): EnvInfo? {
        val context: Context = AppGlobals.getAppContext()
        val assets: AssetManager = context.getAssets()
        // env.json must sit at the asset root. If it is absent, code 5 is thrown before any read.
        val names = assets.list("")
        if (names == null || !ArrayUtils.contains(names, "env.json")) {
            throw NetCoreException(1, 5, "local netcore impl - env.json not found!", null)
        }
        try {
            val text: String = NetworkHelper.readAssetText(assets, "env.json")
            val env: EnvInfo = JsonUtils.create(JsonCodec.Default).decode(text,
                EnvInfo.serializer()) as EnvInfo
            var activeEnv: String? = null
            try {
                // Reads a static ENV string from the app's BuildConfig by reflection. If the class
                // or field is missing, the whole environment is returned.
                val BuildConfig: Class<*> = Class.forName(AppGlobals.getPackageName() + ".BuildConfig")
                activeEnv = BuildConfig.getDeclaredField("ENV").get(null) as String
            } catch (e: Throwable) {
                // no ENV override in BuildConfig
            }
            // When ENV is set, pullEnv narrows the result to that environment.
            return if (activeEnv != null) env.pullEnv(activeEnv) else env
        } catch (e: Throwable) {
            // Read, decode and pullEnv failures all become code 5 with the cause attached.
            throw NetCoreException(1, 5, "Can't read env.json!", e)
        }
    }

    override fun isApiKeyValid(apiKey: String?): Boolean {
        // No key is ever accepted.
        return false
    }

    companion object {
        private const val FETCH_EMPTY_MSG = "Lookup node is empty!"
    }
}
