/*
 * Provides a process-wide network core that resolves hostnames, calls JSON APIs across an ordered
 * list of server nodes and estimates the offset between server time and the local clock. The
 * constructor posts an init task, and most methods that touch mNetCoreImpl block on the ready
 * condition first; updateImpl installs or swaps that implementation between an in-process client,
 * an IPC proxy and a server-side one. Client, env, lookup, user and token data come from per-kind
 * MuxerHolder caches that are filled on demand by fetcher objects. callApi ties these together: it
 * takes nodes from the lookup, builds a request per node, moves to the next node on each handled
 * failure, and retries the same node once after a token refresh on codes 415 or 416. Time sync
 * tries NTP and HTTP sources in order and falls back to the env base URLs.
 */
package app.netcore

import android.net.Uri
import android.os.Build
import android.os.ConditionVariable
import android.os.SystemClock
import android.util.Log
import app.netcore.CachedFetcher as InfoFetcher
import lexer.MuxerHolder
import app.data.FatalError
import app.dns.DnsResolver
import app.dns.HttpDns
import app.dns.LocalNetCore
import app.dns.NormalDns
import app.dnscache.NetCoreDnsCache
import app.netcore.TrafficTracker as ApiReporter
import app.json.JsonUtils
import app.json2.JsonCodec
import app.binding.ParcelDecoder as Logger
import app.net2.NetDeviceHelper
import app.netcore.NetCoreInitTask
import app.pkg2.AppUtils
import ashy.earl.common.util.ListenerList
import app.network2.NetworkHelper
import app.pkg2.Broadcaster
import app.policy.ErrorPolicies
import app.bridge.EventRelay
import app.relay.RelayTask
import app.runtime.AppGlobals
import app.upload.UploadParts
import app.job.FunctionTask as WorkerTask
import app.job.MessageLoop as WorkerThread
import dorsazo.client.KeyValueStore
import sorting.ActionBuilder
import util.CreatorLookup
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.DnsInfo
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.Lookup
import com.dorsazo.data.NetCoreConfig
import com.dorsazo.data.Rst
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import java.io.File
import app.job.FunctionTask
import java.security.cert.X509Certificate
import java.io.FileNotFoundException
import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Holds one shared OkHttp client, the DNS cache and the active implementation; callers normally
 * reach it through the companion's get, inst or getInstance, which all return the same lazily
 * created value.
 */
class NetCore {
    companion object {
        /**
         * Lazy holder behind get, inst and getInstance, so all three accessors hand out the same
         * instance, built on first access.
         */
        @JvmField
        val defaultLazy = lazy(RelayTask(4))
        /**
         * Computed when the companion is initialised, so the app context must already be available
         * at that point.
         */
        @JvmField
        val casDir = File(AppGlobals.getAppContext().filesDir, "cas")
        /**
         * Initial value of config; updateLogLevel reads logLevel() and defaultTrustAll from
         * whichever config is current.
         */
        @JvmField
        val defaultConfig = NetCoreConfig("body", false, false)
        @JvmField
        val knownDevices = arrayOf(
            "Lenovo_3399",
            "st-yh3399-01",
            "st-rk3328-01",
            )
        /**
         * Used by uploadFile when the caller passes no errorHandler.
         */
        @JvmField
        val defaultErrorHandler = ErrorPolicies(6)
        @JvmField
        val defaultCaller = CodecBlockState()
        @JvmField
        var globalTag = ""
        // Last: it builds the NetCore, whose fields read the values above.
        @JvmField
        val fallbackLookup = NetCoreWaiter(NetDeviceHelper.getSharedConfig())

        /** The process-wide NetCore. */
        @JvmStatic
        fun get(): NetCore = defaultLazy.value

        /**
         * Returns the same value as get().
         */
        @JvmStatic
        fun inst(): NetCore = defaultLazy.value

        /**
         * Returns the same value as get().
         */
        @JvmStatic
        fun getInstance(): NetCore = defaultLazy.value

        /** The device id built from the disk's model and serial (x86 boxes), or null. */
        @JvmStatic
        fun readDidFromDisk(): String? = NetDeviceHelper(0).getDiskDid()

        /** The device id of the models in [knownDevices]: from the board's serial number. */
        @JvmStatic
        fun presetDid(): String {
            // An unset ro.serialno yields an empty serial, so the hash then depends on the model
            // alone plus the underscore.
            val serial = android.os.SystemProperties.get("ro.serialno", "")
            // Example: model M1 with serial 42 hashes the text M1_42 and returns p_ followed by
            // that hex digest.
            return "p_" + AppUtils.md5Hex(Build.MODEL + "_" + serial, false)
        }

        /** Each object of [array] through [parser]; a missing array gives an empty list. */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T> parseJsonList(array: org.json.JSONArray?, parser: (org.json.JSONObject) -> Any?): List<T> {
            val list = ArrayList<T>()
            if (array == null) return list
            for (i in 0 until array.length()) {
                // Entries that are not JSON objects make optJSONObject return null and are
                // skipped, so the list can be shorter than the array.
                val item = array.optJSONObject(i) ?: continue
                // The cast is unchecked: a parser returning the wrong type only fails later, where
                // an element is read as T.
                list.add(parser.invoke(item) as T)
            }
            return list
        }
    }
    /**
     * Appended by buildServers as the last resolver of every server list.
     */
    private val localServer : LocalNetCore = LocalNetCore()
    /**
     * Per-domain results of resolveDns; an entry is served until isExpired reports true.
     */
    private val dnsCache : NetCoreDnsCache = NetCoreDnsCache(1)
    /**
     * Handed to whichever implementation updateImpl installs, as cachedService on the in-process
     * client or listener on the proxy.
     */
    private val listener : EventDispatcher = EventDispatcher(1, this)
    val networkState : ListenerList<EventDispatcher> = ListenerList()
    val taskRunner : EventRelay = EventRelay(1, this)
    /**
     * Starts at full body logging; updateLogLevel later sets it from config unless a debug log tag
     * is enabled.
     */
    val logInterceptor : HttpLoggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BODY
    }
    /**
     * Shared OkHttp client built lazily by the init task on first use; getHttpClient returns it
     * unchanged for 30000 ms and derives copies for other timeouts.
     */
    private val okHttpLazy = lazy(NetCoreInitTask(this, 0))
    /**
     * One cache per data kind; the get methods await each with a fetcher and treat a null result
     * as failure.
     */
    val envCache : MuxerHolder = MuxerHolder(11, false)
    val lookupCache : MuxerHolder = MuxerHolder(11, false)
    val clientCache : MuxerHolder = MuxerHolder(11, false)
    val userCache : MuxerHolder = MuxerHolder(11, false)
    val tokenCache : MuxerHolder = MuxerHolder(11, false)
    val nodeCache : MuxerHolder = MuxerHolder(11, false)
    val spareCache : MuxerHolder = MuxerHolder(11, false)
    var state: FatalError = FatalError.EMPTY
    /**
     * Starts closed; methods using mNetCoreImpl block on it, getSettings without a limit and the
     * others for 30000 ms or the caller's timeout, throwing NetCoreException(3) when it stays
     * closed.
     */
    val ready = ConditionVariable(false)
    val tokenStore : KeyValueStore = ActionBuilder.keyValueStore()
    /**
     * Assigned only by updateImpl; reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mNetCoreImpl: NetCoreApi
    var config = defaultConfig
    /**
     * Per-thread validator set by setCaller; when empty, callApi validates with fallbackLookup
     * instead.
     */
    val callerOverride = ThreadLocal<Validator>()
    val defaultServers = listOf(
        "dns://223.5.5.5",
        "dns://223.6.6.6",
        "http://119.29.29.29",
        "http://182.254.116.116",
        "dns://180.76.76.76",
        "dns://221.11.1.67",
    )
    private val timeSyncer : ServiceHolder = ServiceHolder(this)
    val callbackHelper : TimeTokenFetcher = TimeTokenFetcher(this, 2)
    /**
     * Filled by getSettings and replaced only when it is null or force is passed.
     */
    private var settingsCache : Map<String, X509Certificate>? = null
    val sslConfig : NetCoreTrustManager = NetCoreTrustManager(this)

    init {
        // Runs asynchronously, so the constructor returns before this task has done any of its
        // work.
        ActionBuilder.post(FunctionTask(NetCoreInitTask(this, 1)))
    }

    /**
     * Waits with no time limit for ready, then returns the CA certificate map, loading it on first
     * use or when force is true.
     */
    fun getSettings(force: Boolean): Map<String, X509Certificate> {
        ready.block()
        if (settingsCache == null || force) {
            synchronized(this) {
                if (settingsCache == null || force) {
                    val settings = NetDeviceHelper.loadCaCerts()
                    // The implementation may rewrite the loaded map, and null keeps it as loaded.
                    // The file is rewritten only when the key sets differ, so changed values under
                    // the same keys are cached but not saved.
                    val fixed = mNetCoreImpl.convertParams(settings) ?: settings
                    // NOTE: 可能存在重新存储一份文件
                    if (settings.keys != fixed.keys) {
                        NetDeviceHelper.saveCaCerts(fixed)
                    }
                    settingsCache = fixed
                }
            }
        }
        // Non-null here because the block above either found a cached map or assigned one.
        return settingsCache!!
    }

    /**
     * Example: 30000 returns the shared client itself, while 5000 builds a new client sharing its
     * pool and interceptors with 5000 ms connect, read and write timeouts.
     */
    fun getHttpClient(timeout: Long): OkHttpClient {
        if (timeout == 30000L) return okHttpLazy.value as OkHttpClient
        val builder = (okHttpLazy.value as OkHttpClient).newBuilder()
        builder.connectTimeout(timeout, TimeUnit.MILLISECONDS)
        builder.readTimeout(timeout, TimeUnit.MILLISECONDS)
        builder.writeTimeout(timeout, TimeUnit.MILLISECONDS)
        return builder.build()
    }

    /**
     * Blocks the calling thread on clientCache for up to timeout; a null result from the cache
     * becomes NetCoreException(3).
     */
    fun getClientInfo(timeout: Long = 30000): ClientInfo {
        AppUtils.assertWorkerThread()
        return clientCache.await(timeout, InfoFetcher(this, timeout, 3)) as ClientInfo? ?: throw NetCoreException(3)
    }

    /**
     * Same pattern as getClientInfo, reading envCache through a fetcher built with argument 1.
     */
    fun getEnvInfo(timeout: Long): EnvInfo {
        AppUtils.assertWorkerThread()
        return envCache.await(timeout, InfoFetcher(this, timeout, 1)) as EnvInfo? ?: throw NetCoreException(3)
    }

    @Throws(NetCoreException::class)
    fun getLookup(timeout: Long): Lookup {
        AppUtils.assertWorkerThread()
        return lookupCache.await(timeout, InfoFetcher(this, timeout, 0)) as Lookup? ?: throw NetCoreException(3)
    }

    @Throws(NetCoreException::class)
    fun getUserInfo(timeout: Long): UserInfo {
        AppUtils.assertWorkerThread()
        return userCache.await(timeout, InfoFetcher(this, timeout, 2)) as UserInfo? ?: throw NetCoreException(3)
    }

    /**
     * Uses TimeTokenFetcher rather than the cached-data fetcher; refreshToken invalidates
     * tokenCache so the next call goes through the fetcher again.
     */
    @Throws(NetCoreException::class)
    fun fetchToken(timeout: Long = 30000): Token {
        AppUtils.assertWorkerThread()
        return tokenCache.await(timeout, TimeTokenFetcher(this, 1)) as Token? ?: throw NetCoreException(3)
    }

    fun buildServers(servers: List<String>): ArrayList<DnsResolver> {
        val dnsServers = ArrayList<DnsResolver>()
        for (it in servers) {
            if (it.startsWith("http://")) {
                dnsServers += HttpDns(it.substring("http://".length))
                continue
            }
            if (it.startsWith("dns://")) {
                dnsServers += NormalDns(it.substring("dns://".length))
            }
        }
        dnsServers += localServer
        return dnsServers
    }

    @Throws(UnknownHostException::class)
    fun dnsLookup(timeout: Long, domain: String) : ArrayList<InetAddress> {
        val dns = resolveDns(timeout, domain)
        if (dns.ips.isNotEmpty()) {
            return dns.parsedIps
        }
        val message = "NetCore~ dnsLookup: can't do dns for: $domain"
        if (Logger.isEnabled()) {
            Logger.debug("netcore", message)
        }
        throw UnknownHostException(domain)
    }

    /**
     * Waits up to 30000 ms for ready, reconnects the implementation, deletes the stored token key
     * and finally invalidates tokenCache.
     */
    fun refreshToken() {
        if (!ready.block(30000)) {
            throw NetCoreException(3)
        }
        mNetCoreImpl.reconnect()
        val keys = arrayOf("netcore_token")
        val store = tokenStore
        // When already on the store's worker, removal runs directly; posting and then blocking
        // from that same thread would wait for a task that thread has to run.
        val worker = store.worker
        // 在存储的工作线程上删除缓存的 token
        if (WorkerThread.current() == worker) {
            store.remove(*keys)
        }
        else {
            // Otherwise the removal is posted to the worker and this thread waits with no limit
            // until the task opens done.
            val done = ConditionVariable(false)
            var result: Any? = null
            worker.post(WorkerTask {
                result = store.remove(*keys)
                done.open()
            })
            done.block()
        }
        tokenCache.invalidate()
    }

    /**
     * Returns a literal IPv4 address as is, a cached unexpired entry, or a fresh result from the
     * implementation, and throws UnknownHostException otherwise.
     */
    fun resolveDns(timeout: Long, domain: String): DnsInfo {
        AppUtils.assertWorkerThread()
        // parseIpv4 throwing means the text is not a literal IPv4 address, so the name goes on to
        // cache and lookup.
        try {
            NetworkHelper.parseIpv4(domain)
            return DnsInfo(domain, listOf(domain))
        }
        catch (ignored: Throwable) { /* Ignored */ }
        // An expired entry is not returned; it is replaced by a fresh lookup below.
        val prevDns = dnsCache.findDns(domain)
        if (prevDns != null && !prevDns.isExpired()) {
            return prevDns
        }
        // Every failure in this block, including the ready timeout and a null from the
        // implementation, is swallowed and reported below as UnknownHostException, so callers only
        // see that one type.
        try {
            if (!ready.block(timeout)) {
                throw NetCoreException(3)
            }
            val dns = mNetCoreImpl.resolveDns(timeout, domain) ?: throw UnknownHostException(domain)
            // Only successful results enter the cache; failures are not cached, so the next call
            // tries the lookup again.
            dnsCache.addDns(dns)
            val message = "NetCore~ dnsLookup:$dns"
            if (Logger.isEnabled()) {
                Logger.debug("netcore", message)
            }
            return dns
        }
        catch (ignored: Throwable) {
            // Ignored
        }
        val message = "NetCore~ dnsLookup: can't do dns for: $domain"
        if (Logger.isEnabled()) {
            Logger.debug("netcore", message)
        }
        throw UnknownHostException(domain)
    }

    /**
     * origin appears only in the log text.
     */
    fun updateImpl(origin: String) {
        var isServer = false
        // Server-process detection needs the server class to be loadable; without it isServer
        // stays false and the client path is taken.
        try {
            Class.forName("com.dorsazo.server.app.DorsazoServer")
            isServer = ActionBuilder.isServerProcess()
        }
        catch (ignored: ClassNotFoundException) { /* Ignored */ }
        if (isServer) {
            // In the server process the first NetCoreImpl is kept; later calls change nothing.
            if (!this::mNetCoreImpl.isInitialized) mNetCoreImpl = NetCoreImpl(origin)
            return
        }
        synchronized(this) {
            // useLocalNetCore is asked on each call, so repeated calls can switch between the
            // in-process client and the proxy.
            if (ActionBuilder.serverClient().useLocalNetCore()) {
                // 使用进程内netcore
                if (this::mNetCoreImpl.isInitialized) {
                    // If the current implementation already has the wanted type nothing happens;
                    // otherwise the old one is torn down before the new one is assigned.
                    val current = mNetCoreImpl
                    if (current is DorsazoNetCoreClient) {
                        return@synchronized
                    }
                    current.teardown()
                }
                val message = "NetCore~ updateImpl use old netcore impl by $origin"
                if (Logger.isEnabled()) {
                    Logger.warn("netcore", null, message, null)
                }
                val impl = DorsazoNetCoreClient(this)
                mNetCoreImpl = impl
                val context = AppGlobals.getAppContext()
                val listener = this.listener
                // register runs before cachedService is set, so the listener is not yet attached
                // during registration.
                impl.register(context)
                impl.cachedService = listener
            }
            else {
                if (this::mNetCoreImpl.isInitialized) {
                    val current = mNetCoreImpl
                    if (current is NetCoreProxy) {
                        return@synchronized
                    }
                    current.teardown()
                }
                val message = "NetCore~ updateImpl use ipc netcore impl by $origin"
                if (Logger.isEnabled()) {
                    Logger.warn("netcore", null, message, null)
                }
                val impl = NetCoreProxy(this)
                mNetCoreImpl = impl
                AppGlobals.getAppContext()
                val listener = this.listener
                // The listener is attached before the proxy is registered as a module.
                impl.listener = listener
                ActionBuilder.serverClient().registerModule(impl)
            }
        }
    }

    fun updateLogLevel() {
        val config = this.config
        // Log.isLoggable reads the log.tag property for each name, so setting any of these three
        // tags to DEBUG forces BODY logging regardless of config.
        val needDebug = Log.isLoggable("NetCore", Log.DEBUG)
                || Log.isLoggable("netcore", Log.DEBUG)
                || Log.isLoggable("all", Log.DEBUG)
        logInterceptor.level = if (needDebug) HttpLoggingInterceptor.Level.BODY else config.logLevel()
        sslConfig.isTrustAllCerts = config.defaultTrustAll
    }

    /**
     * Waits up to 30000 ms for ready, then asks the implementation whether method is reachable.
     */
    fun isMethodAllowed(method: String): Boolean {
        if (!ready.block(30000)) {
            throw NetCoreException(3)
        }
        return mNetCoreImpl.isReachable(method)
    }

    /**
     * Affects only the calling thread; passing null makes callApi fall back to fallbackLookup
     * again.
     */
    fun setCaller(value: Validator?) {
        callerOverride.set(value)
    }

    fun getApi(
        method: String,
        api: String,
        param: String,
        parser: JsonParser,
        errorHandler: ErrorHandler,
    ) : Any? {
        // Sends a form-urlencoded request to group GC with the shared 30000 ms client;
        // JsonRpcRequestBuilder gets the client info and its jsonForApi text to build each node's
        // request.
        val mediaType = "application/x-www-form-urlencoded".toMediaType()
        val client = getClientInfo()
        val jsonStr = client.jsonForApi
        return callApi(
            getHttpClient(30000L), "GC", api,
            JsonRpcRequestBuilder(
                this, client, api, jsonStr, param, mediaType, method
            ), parser, errorHandler
        )
    }

    /**
     * Returns the parser's result from the first node answering with HTTP 200, an Rst whose rst is
     * not error, and content the parser accepts.
     */
    fun callApi(
        client: OkHttpClient,
        group: String,
        api: String,
        builder: RequestFactory,
        parser: JsonParser,
        errorHandler: ErrorHandler,
    ) : Any? {
        val ready = this.ready
        if (!ready.block(30000)) {
            throw NetCoreException(3)
        }
        val reporter = ApiReporter(api, mNetCoreImpl)
        if (!ready.block(30000)) {
            throw NetCoreException(3)
        }
        // When the implementation returns true for this api, the call is refused before any node
        // is tried, and the refusal is reported.
        if (mNetCoreImpl.isApiKeyValid(api)) {
            val error = NetCoreException(1, 26, "Api $api blocked by DorsazoServer!", null)
            reporter.reportRequest(error)
            throw error
        }
        (callerOverride.get() ?: fallbackLookup).validate(api)
        // sortNodeOf fixes the order in which nodes are tried; an empty list fails at once with
        // code 7.
        val nodes = getLookup(30000).sortNodeOf(group, api)
        if (nodes.isEmpty()) {
            val error = NetCoreException(1, 7, "No node for $group", null)
            reporter.reportRequest(error)
            throw error
        }
        // 禁用http接口且存在https节点时只使用https节点
        val httpsOnly = config.disableHttpApi
                && nodes.firstOrNull { it.baseUrl.startsWith("https://") } != null
        // Set before every break below, so it is non-null after the loop; httpsOnly only skips
        // nodes when an https node exists, so at least one node is always tried.
        var lastError: NetCoreException? = null
        // Shared across nodes: the token retry happens at most once per callApi, not once per
        // node.
        var retried = false
        for (node in nodes) {
            if (httpsOnly && !node.baseUrl.startsWith("https://")) {
                continue
            }
            // Loops only to repeat the same node after a token refresh; every other path returns,
            // throws or breaks to the next node.
            while (true) {
                // Request-building failures never move on to another node: a NetCoreException
                // passes through unchanged and anything else is wrapped with code 8.
                val request = try {
                    builder.createRequest(node)
                }
                catch (failure: NetCoreException) {
                    reporter.reportRequest(failure)
                    throw failure
                }
                catch (failure: Throwable) {
                    failure.printStackTrace()
                    val error = NetCoreException(1, 8, NetCoreException.messageOf(8), failure)
                    reporter.reportRequest(error)
                    throw error
                }
                val response = try {
                    // Success is reported as soon as the call completes, before the status code is
                    // checked.
                    client.newCall(request).execute().also {
                        reporter.reportRequest(null)
                    }
                }
                catch (failure: IOException) {
                    // Transport failures ask errorHandler whether to go on; false ends the call
                    // with this error, true marks the node and moves to the next one.
                    val error = NetDeviceHelper.wrapNetworkException(failure)
                    lastError = error
                    reporter.reportRequest(error)
                    if (!errorHandler.handleError(error)) {
                        throw error
                    }
                    node.reportHttpError(api)
                    break
                }
                catch (failure: Throwable) {
                    val error = NetCoreException(1, 8, NetCoreException.messageOf(8), failure)
                    reporter.reportRequest(error)
                    throw error
                }
                val code = response.code
                val body = response.body
                // A non-200 status becomes an error of kind 5 carrying the status code and the
                // body text as message.
                if (code != 200) {
                    val error = NetCoreException(5, code, body?.string() ?: "", null)
                    lastError = error
                    reporter.reportResponse(error)
                    if (!errorHandler.handleError(error)) {
                        throw error
                    }
                    node.reportServerError(api)
                    break
                }
                val content = body?.string()
                if (content == null) {
                    val error = NetCoreException(6, 0, "Response is empty", null)
                    lastError = error
                    reporter.reportResponse(error)
                    if (!errorHandler.handleError(error)) {
                        throw error
                    }
                    node.reportApiError(api)
                    break
                }
                val rst = try {
                    JsonUtils.with(JsonCodec.DEFAULT).decode(content, Rst.serializer())
                }
                catch (failure: Throwable) {
                    val error = NetCoreException(6, 0, failure.message ?: "", failure)
                    lastError = error
                    reporter.reportResponse(error)
                    if (!errorHandler.handleError(error)) {
                        throw error
                    }
                    node.reportApiError(api)
                    break
                }
                if (rst.rst == "error") {
                    val message = rst.errorMsg
                    val errorCode = rst.errorCode
                    // Error codes other than 415 and 416 are handled like any other API error and
                    // move on to the next node.
                    if (errorCode != 415 && errorCode != 416) {
                        val error = NetCoreException(6, errorCode, message, null)
                        lastError = error
                        reporter.reportResponse(error)
                        if (!errorHandler.handleError(error)) {
                            throw error
                        }
                        node.reportApiError(api)
                        break
                    }
                    // token失效, 刷新后只重试一次
                    refreshToken()
                    val tokenError = NetCoreException(6, errorCode, message, null)
                    lastError = tokenError
                    reporter.reportResponse(tokenError)
                    // errorHandler is not consulted here: the first such error repeats the same
                    // node with a freshly built request, and a second one moves on to the next
                    // node.
                    if (!retried) {
                        retried = true
                        continue
                    }
                    break
                }
                // A parser failure is wrapped with code 8 and, when errorHandler accepts it, moves
                // on like the other errors.
                try {
                    val result = parser.parse(content)
                    reporter.reportResponse(null)
                    return result
                }
                catch (failure: Throwable) {
                    val error = NetCoreException(1, 8, failure.message ?: "", failure)
                    lastError = error
                    reporter.reportResponse(error)
                    if (!errorHandler.handleError(error)) {
                        throw error
                    }
                    node.reportApiError(api)
                }
                break
            }
        }
        // Reached only when every tried node failed with a handled error; the caller sees the last
        // of them.
        throw lastError!!
    }

    fun postApi(
        api: String,
        defaultTo: String,
        changedParams: ArrayList<Any>,
        parser: JsonParser,
        errorHandler: ErrorHandler,
    ) : Any? {
        // Like getApi, but the request body is multipart, built by MultipartRequestBuilder from
        // changedParams with defaultTo passed as given.
        val client = getClientInfo(30000L)
        return callApi(
            getHttpClient(30000L), "GC", api,
            MultipartRequestBuilder(
                this, client, changedParams, defaultTo
            ), parser, errorHandler
        )
    }

    @Throws(NetCoreException::class)
    fun uploadFile(
        api: String,
        defaultTo: String,
        params: Map<String, String>,
        file: File,
        type: MediaType? = NetDeviceHelper.getMediaTypeOfFile(file),
        parser: JsonParser,
        errorHandler: ErrorHandler = defaultErrorHandler,
    ) : Any? {
        val parts = ArrayList<Any>()
        // Each param becomes a form part with no filename and no content type.
        for ((key, value) in params) {
            parts.add(MultipartBody.Part.createFormData(key, null, value.toRequestBody(null)))
        }
        // The existence check runs after the params are converted, and a missing file fails with
        // code 6 before any network use.
        if (!file.exists()) {
            val message = "File($file) not exist"
            throw NetCoreException(1, 6, message, FileNotFoundException(message))
        }
        val fileBody = file.asRequestBody(type)
        // The file is always sent under the form name userfile, with its own file name.
        val filePart = MultipartBody.Part.createFormData("userfile", file.name, fileBody)
        parts.add(UploadParts.wrap(filePart, true))
        return postApi(api, defaultTo, parts, parser, errorHandler)
    }

    /**
     * Collects candidate URLs in order, lookup NTP nodes first and env NTP servers second, tries
     * them one by one and falls back to syncFromEnv.
     */
    fun syncTime(timeout: Long): TimeSyncInfo {
        AppUtils.assertWorkerThread()
        val urls = ArrayList<String>()
        try {
            // Lookup nodes are used only when nodeCache already holds a value; a lookup error just
            // leaves this source out.
            if (nodeCache.peek() != null) {
                val network = getLookup(timeout)
                val nodes = network.nodeOf("NTP")
                for (it in nodes) {
                    val baseUrl = it.baseUrl
                    if (baseUrl.isEmpty()) continue
                    urls += baseUrl
                }
            }
        }
        catch (ignored: NetCoreException) { /* Ignored */ }
        try {
            val network = getEnvInfo(timeout)
            val servers = network.envList[0].ntpServers
            urls += servers.map { "ntp://$it" }
        }
        catch (ignored: Throwable) { /* Ignored */ }
        for (api in urls) {
            // Connectivity is checked before each attempt; losing it aborts the whole sync with
            // NetCoreException(2) instead of trying the next URL.
            if (!Broadcaster.getInstance().isConnected()) throw NetCoreException(2)
            try {
                return syncFromServer(timeout, api)
            }
            catch (failure: IOException) {
                // Only IOException moves on to the next URL; any other exception leaves syncTime.
                continue
            }
        }
        // 上述不成功，则通过API服务同步时间
        return syncFromEnv(timeout)
    }

    fun syncFromServer(timeout: Long, api: String): TimeSyncInfo {
        if (!api.startsWith("http://") && !api.startsWith("https://")) {
            if (!api.startsWith("ntp://")) {
                throw NetCoreException(1, 0, "Unknown server: $api", null)
            }
            val host = api.substring("ntp://".length)
            val timeoutMs = timeout.toInt()
            try {
                // A literal IPv4 host is queried once; its IOException propagates, since the catch
                // below only handles the IllegalArgumentException from parseIpv4.
                val address = NetworkHelper.parseIpv4(host)
                try {
                    return NetCoreInitTask.queryNtpTime(address, timeoutMs, "ntp://$host")
                }
                catch (failure: IOException) {
                    Logger.printf("ntp", null, "ntp~ EarlSntpClient sync use %s failed: %s", address, failure)
                    throw failure
                }
            }
            catch (ignored: IllegalArgumentException) {
                // A hostname is resolved through the shared config's dnsLookup with a fixed 5000
                // ms limit, independent of timeout.
                val servers = NetDeviceHelper.getSharedConfig().dnsLookup(5000, host)
                if (servers.isEmpty()) {
                    throw IOException("No ntp server found for $host")
                }
                var failure: IOException? = null
                // Each resolved address is tried in order; the first answer wins, and if all fail
                // the last IOException is thrown. servers is non-empty here, so failure is set.
                for (inetAddress in servers) {
                    try {
                        return NetCoreInitTask.queryNtpTime(inetAddress, timeoutMs, "ntp://$host")
                    }
                    catch (ioe: IOException) {
                        Logger.printf("ntp", null, "ntp~ EarlSntpClient sync use %s failed: %s", inetAddress, ioe)
                        failure = ioe
                    }
                }
                throw failure!!
            }
        }
        return if ("time" in api) {
            syncHttpTime(timeout, api)
        }
        else {
            syncHeaderTime(timeout, api)
        }
    }

    fun syncFromEnv(timeout: Long): TimeSyncInfo {
        val env = getEnvInfo(timeout)
        var timer : NetCoreException? = null
        // For each base URL of the first env entry, tries GET base/time and on a NetCoreException
        // falls back to HEAD base/get_system_live_nodes; the first success returns, and the last
        // header failure is rethrown.
        for (it in env.envList[0].baseUrls) {
            try {
                return syncHttpTime(timeout, "$it/time")
            }
            catch (ignored: NetCoreException) {
                try {
                    return syncHeaderTime(timeout, "$it/get_system_live_nodes")
                }
                catch (failure: NetCoreException) {
                    timer = failure
                }
            }
        }
        throw timer!!
    }

    fun syncHttpTime(timeout: Long, api: String): TimeSyncInfo {
        val sockFactory = sslConfig
        val interceptor = TimingInterceptor()
        val builder = getHttpClient(timeout).newBuilder()
        builder.addInterceptor(interceptor)
        val client = builder.build()
        try {
            // Resolving the host first fills the DNS cache, and an unresolvable host becomes an
            // UnknownHostException that the IOException catch wraps.
            val host = Uri.parse(api).host!!
            resolveDns(30000L, host)
            // Certificate time checks are switched off only for this request; the finally block
            // switches them back on for every exit path.
            sockFactory.setSkipTimeCheck(true)
            val request = CreatorLookup(2).apply {
                url(api)
                get()
            }.build()
            val response = client.newCall(request).execute()
            val body = response.body
            val code = response.code
            // A missing body or non-200 code closes the response and fails with kind 4 and the
            // status code.
            if (body == null || code != 200) {
                response.close()
                throw NetCoreException(4, code, "No body or code is not 200", null)
            }
            val content = body.string()!!
            // The body must parse as a decimal number of seconds.
            val time = content.toDoubleOrNull() ?: throw NetCoreException(5, 17, "Body is not time: $content", null)
            // The offset is server time plus half of interceptor.duration minus elapsedRealtime.
            // Example: body 1000.5 gives 1000500 ms; duration 200 adds 100; with elapsedRealtime
            // 50000 the offset is 950600.
            val current = (time * 1000).toLong()
            val elapsed = interceptor.duration
            val localTime = SystemClock.elapsedRealtime()
            return TimeSyncInfo(current + elapsed / 2 - localTime, elapsed, api)
        }
        catch (failure: IOException) {
            throw NetDeviceHelper.wrapNetworkException(failure)
        }
        finally {
            sockFactory.setSkipTimeCheck(false)
        }
    }

    /**
     * Same as syncHttpTime but sends HEAD and reads the Date response header, which carries whole
     * seconds only.
     */
    fun syncHeaderTime(timeout: Long, api: String): TimeSyncInfo {
        val sockFactory = sslConfig
        val interceptor = TimingInterceptor()
        val builder = getHttpClient(timeout).newBuilder()
        builder.addInterceptor(interceptor)
        val client = builder.build()
        try {
            val host = Uri.parse(api).host!!
            resolveDns(30000L, host)
            sockFactory.setSkipTimeCheck(true)
            val request = CreatorLookup(2).apply {
                url(api)
                method("HEAD", null)
            }.build()
            val response = client.newCall(request).execute()
            // No status check is made here: any response that carries a Date header is accepted.
            val date = response.headers.getDate("Date")
            if (date == null) {
                throw NetCoreException(5, 17, "Header not contains Date!", null)
            }
            val elapsed = interceptor.duration
            val localTime = SystemClock.elapsedRealtime()
            // Example: Date 1000000 ms, elapsedRealtime 40000 and duration 300 give 1000000 -
            // 40000 + 150 = 960150.
            return TimeSyncInfo(date.time - localTime + elapsed / 2, elapsed, api)
        }
        catch (e: IOException) {
            throw NetDeviceHelper.wrapNetworkException(e)
        }
        finally {
            sockFactory.setSkipTimeCheck(false)
        }
    }
}
