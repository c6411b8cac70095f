package app.netcore

import android.net.Uri
import android.os.ConditionVariable
import android.os.SystemClock
import android.util.Log
import app.addr.AddressLists
import lexer.MuxerHolder
import app.data.FatalError
import app.dns.HttpDns
import app.dns.LocalNetCore
import app.dns.NormalDns
import app.dnscache.NetCoreDnsCache
import app.inet.IpAddresses
import app.json.JsonUtils
import app.json2.JsonCodec
import app.log.Logger
import app.net2.NetDeviceHelper
import app.netcore.NetCoreInitTask
import app.pkg2.AppUtils
import app.pkg2.ListenerList
import app.network2.NetworkHelper
import app.policy.ErrorPolicies
import app.bridge.EventRelay
import app.relay.RelayTask
import app.runtime.AppGlobals
import app.upload.UploadParts
import app.worker.WorkerTask
import app.worker.WorkerThread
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
import com.dorsazo.server.app.DorsazoServer
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.MediaType
import okhttp3.RequestBody

class NetCore {
    companion object {
        @JvmField
        val defaultLazy = lazy(RelayTask(4))
        @JvmField
        val fallbackLookup = NetCoreWaiter(NetDeviceHelper.getSharedConfig())
        @JvmField
        val casDir = File(AppGlobals.getAppContext().filesDir, "cas")
        @JvmField
        val defaultConfig = NetCoreConfig("body", false, false)
        @JvmField
        val knownDevices = arrayOf(
            "Lenovo_3399",
            "st-yh3399-01",
            "st-rk3328-01",
            )
        @JvmField
        val defaultErrorHandler = ErrorPolicies(6)
        @JvmField
        val defaultCaller = CodecBlockState()
        @JvmField
        var globalTag = ""
    }
    private val localServer : LocalNetCore = LocalNetCore()
    private val dnsCache : NetCoreDnsCache = NetCoreDnsCache(1)
    private val listener : EventDispatcher = EventDispatcher(1, this)
    private val networkState : ListenerList = ListenerList()
    private val taskRunner : EventRelay = EventRelay(1, this)
    private val logInterceptor : FinishCallback = FinishCallback().apply {
        level = FileInfo.BODY
    }
    private val okHttpLazy = lazy(NetCoreAction(this, 0))
    private val envCache : MuxerHolder = MuxerHolder(11, false)
    private val lookupCache : MuxerHolder = MuxerHolder(11, false)
    private val clientCache : MuxerHolder = MuxerHolder(11, false)
    private val userCache : MuxerHolder = MuxerHolder(11, false)
    private val tokenCache : MuxerHolder = MuxerHolder(11, false)
    private val nodeCache : MuxerHolder = MuxerHolder(11, false)
    private val spareCache : MuxerHolder = MuxerHolder(11, false)
    private var state: FatalError = FatalError.EMPTY
    private val ready = ConditionVariable(false)
    private val keyValueStore : KeyValueStore = ActionBuilder.keyValueStore()
    lateinit var mNetCoreImpl: NetCoreApi
    private var config = defaultConfig
    val callerOverride = ThreadLocal<ApiCallListener>()
    private val defaultServers = listOf(
        "dns://223.5.5.5",
        "dns://223.6.6.6",
        "http://119.29.29.29",
        "http://182.254.116.116",
        "dns://180.76.76.76",
        "dns://221.11.1.67",
    )
    private val timeSyncer : ServiceHolder = ServiceHolder(this)
    private val callbackHelper : TimeTokenFetcher = TimeTokenFetcher(this, 2)
    private var settingsCache : Map<String, Any>? = null
    private val sslConfig : NetCoreTrustManager = NetCoreTrustManager(this)

    init {
        ActionBuilder.post(NetCoreAction(this, 1))
    }

    fun getSettings(force: Boolean): Map<String, Any> {
        ready.block()
        if (settingsCache == null || force) {
            synchronized(this) {
                if (settingsCache == null || force) {
                    val settings = NetDeviceHelper.readSettings()
                    val fixed = mNetCoreImpl.convertParams(settings)
                    // NOTE: 可能存在重新存储一份文件
                    if (settings.keys != fixed.keys) {
                        NetDeviceHelper.saveCaCerts(fixed)
                    }
                    settingsCache = fixed
                }
            }
        }
        return settingsCache!!
    }

    fun getHttpClient(timeout: Long): m2.z {
        if (timeout == 30000L) return okHttpLazy.value as m2.z
        val builder = m2.y_2(okHttpLazy.value as m2.z)
        builder.b(timeout)
        builder.c(timeout)
        builder.d(timeout)
        return m2.z(builder)
    }

    fun clientInfo(timeout: Long = 30000): ClientInfo {
        AppUtils.assertWorkerThread()
        return clientCache.await(timeout, InfoFetcher(this, timeout, 3)) as ClientInfo? ?: throw NetCoreException(3)
    }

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

    @Throws(NetCoreException::class)
    fun fetchToken(timeout: Long = 30000): Token {
        AppUtils.assertWorkerThread()
        return tokenCache.await(timeout, TimeTokenFetcher(this, 1)) as Token? ?: throw NetCoreException(3)
    }

    fun buildServers(servers: List<String>): ArrayList<Any> {
        val dnsServers = ArrayList<Any>()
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
            return dns.addresses
        }
        val message = "NetCore~ dnsLookup: can't do dns for: $domain"
        if (Logger.isEnabled()) {
            Logger.debug("netcore", message)
        }
        throw UnknownHostException(domain)
    }

    fun refreshToken() {
        if (!ready.block(30000)) {
            throw NetCoreException(3)
        }
        mNetCoreImpl.reconnect()
        val keys = arrayOf("netcore_token")
        val store = keyValueStore
        val worker = store.worker
        // 在存储的工作线程上删除缓存的 token
        if (WorkerThread.current() == worker) {
            store.remove(*keys)
        }
        else {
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

    fun resolveDns(timeout: Long, domain: String): DnsInfo {
        AppUtils.assertWorkerThread()
        try {
            IpAddresses.parse(domain)
            return DnsInfo(domain, AddressLists.of(domain))
        }
        catch (ignored: Throwable) { /* Ignored */ }
        val prevDns = dnsCache.findDns(domain)
        if (prevDns != null && !prevDns.isExpired()) {
            return prevDns
        }
        try {
            if (!ready.block(timeout)) {
                throw NetCoreException(3)
            }
            val dns = mNetCoreImpl.resolveDns(timeout, domain)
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

    fun updateImpl(origin: String) {
        var isServer = false
        try {
            DorsazoServer
            isServer = AppUtils.processName() == "com.dorsazo.server"
        }
        catch (ignored: ClassNotFoundException) { /* Ignored */ }
        if (isServer) {
            return
        }
        synchronized(this) {
            if (ActionBuilder.serverClient().useLocalNetCore()) {
                // 使用进程内netcore
                if (this::mNetCoreImpl.isInitialized) {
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
                impl.startServer(context)
                impl.onEvent = listener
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
                impl.onEvent = listener
                ActionBuilder.serverClient().register(impl)
            }
        }
    }

    fun updateLogLevel() {
        val config = this.config
        val needDebug = Log.isLoggable("NetCore", Log.DEBUG)
                || Log.isLoggable("netcore", Log.DEBUG)
                || Log.isLoggable("all", Log.DEBUG)
        logInterceptor.level = if (needDebug) FileInfo.BODY else config.logLevel()
        sslConfig.defaultTrustAll = config.defaultTrustAll
    }

    fun isMethodAllowed(method: String): Boolean {
        if (!ready.block(30000)) {
            throw NetCoreException(3)
        }
        return mNetCoreImpl.isReachable(method)
    }

    fun setCaller(value: CodecBlockState) {
        callerOverride.set(value)
    }

    fun getApi(
        method: String,
        api: String,
        param: String,
        parser: JsonParser,
        errorHandler: ErrorHandler,
    ) : Any? {
        val mediaType = MediaType.b("application/x-www-form-urlencoded")
        val client = clientInfo()
        val jsonStr = client.getJsonForApi()
        return callApi(
            getHttpClient(30000L), "GC", api,
            JsonRpcRequestBuilder(
                this, client, api, jsonStr, param, mediaType, method
            ), parser, errorHandler
        )
    }

    fun callApi(
        client: m2.z,
        group: String,
        api: String,
        builder: RequestBuilder,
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
        if (mNetCoreImpl.isBlocked(api)) {
            val error = NetCoreException(1, 26, "Api $api blocked by DorsazoServer!", null)
            reporter.reportRequest(error)
            throw error
        }
        (callerOverride.get() ?: fallbackLookup).onApiCall(api)
        val nodes = getLookup(30000).sortNodeOf(group, api)
        if (nodes.isEmpty()) {
            val error = NetCoreException(1, 7, "No node for $group", null)
            reporter.reportRequest(error)
            throw error
        }
        // 禁用http接口且存在https节点时只使用https节点
        val httpsOnly = config.disableHttpApi
                && nodes.firstOrNull { it.baseUrl.startsWith("https://") } != null
        var lastError: NetCoreException? = null
        var retried = false
        for (node in nodes) {
            if (httpsOnly && !node.baseUrl.startsWith("https://")) {
                continue
            }
            while (true) {
                val request = try {
                    builder.build(node)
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
                    app.http2.C_2.e(client, request).c().also {
                        reporter.reportRequest(null)
                    }
                }
                catch (failure: IOException) {
                    val error = NetDeviceHelper.wrapNetworkException(failure)
                    lastError = error
                    reporter.reportRequest(error)
                    if (!errorHandler.shouldRetry(error)) {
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
                val code = response.c
                val body = response.g
                if (code != 200) {
                    val error = NetCoreException(5, code, body?.string() ?: "", null)
                    lastError = error
                    reporter.reportResponse(error)
                    if (!errorHandler.shouldRetry(error)) {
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
                    if (!errorHandler.shouldRetry(error)) {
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
                    if (!errorHandler.shouldRetry(error)) {
                        throw error
                    }
                    node.reportApiError(api)
                    break
                }
                if (rst.status == "error") {
                    val message = rst.message
                    val errorCode = rst.code
                    if (errorCode != 415 && errorCode != 416) {
                        val error = NetCoreException(6, errorCode, message, null)
                        lastError = error
                        reporter.reportResponse(error)
                        if (!errorHandler.shouldRetry(error)) {
                            throw error
                        }
                        node.reportApiError(api)
                        break
                    }
                    // token失效, 刷新后只重试一次
                    refreshToken()
                    reporter.reportResponse(NetCoreException(6, errorCode, message, null))
                    if (!retried) {
                        retried = true
                        continue
                    }
                    break
                }
                try {
                    val result = parser.parse(content)
                    reporter.reportResponse(null)
                    return result
                }
                catch (failure: Throwable) {
                    val error = NetCoreException(1, 8, failure.message ?: "", failure)
                    lastError = error
                    reporter.reportResponse(error)
                    if (!errorHandler.shouldRetry(error)) {
                        throw error
                    }
                    node.reportApiError(api)
                }
                break
            }
        }
        throw lastError!!
    }

    fun postApi(
        api: String,
        defaultTo: String,
        changedParams: ArrayList<Any>,
        parser: JsonParser,
        errorHandler: ErrorHandler,
    ) : Any? {
        val client = clientInfo(30000L)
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
        type: MediaType = NetDeviceHelper.mediaTypeOf(file),
        parser: JsonParser,
        errorHandler: ErrorHandler = defaultErrorHandler,
    ) : Any? {
        val parts = ArrayList<Any>()
        for ((key, value) in params) {
            parts.add(m2.w_2.b(key, null, RequestBody.c(null, value)))
        }
        if (!file.exists()) {
            val message = "File($file) not exist"
            throw NetCoreException(1, 6, message, FileNotFoundException(message))
        }
        val fileBody = app.http2.F_2(type, file, 0)
        val filePart = m2.w_2.b("userfile", file.name, fileBody)
        parts.add(UploadParts.wrap(filePart, true))
        return postApi(api, defaultTo, parts, parser, errorHandler)
    }

    fun syncTime(timeout: Long): TimeSyncInfo {
        AppUtils.assertWorkerThread()
        val urls = ArrayList<String>()
        try {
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
            if (!NetworkHelper.get().isConnected()) throw NetCoreException(2)
            try {
                return syncFromServer(timeout, api)
            }
            catch (failure: IOException) {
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
                val address = IpAddresses.parse(host)
                try {
                    return NetCoreInitTask.queryNtpTime(address, timeoutMs, "ntp://$host")
                }
                catch (failure: IOException) {
                    Logger.printf("ntp", null, "ntp~ EarlSntpClient sync use %s failed: %s", address, failure)
                    throw failure
                }
            }
            catch (ignored: IllegalArgumentException) {
                val servers = NetDeviceHelper.getSharedConfig().dnsLookup(5000, host)
                if (servers.isEmpty()) {
                    throw IOException("No ntp server found for $host")
                }
                var failure: IOException? = null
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
        val builder = m2.y_2(getHttpClient(timeout))
        builder.a(interceptor)
        val client = m2.z(builder)
        try {
            val host = Uri.parse(api).host!!
            resolveDns(30000L, host)
            sockFactory.setTimeSyncing(true)
            val request = CreatorLookup(2).apply {
                url(api)
                get()
            }.build()
            val response = app.http2.C_2.e(client, request).c()
            val body = response.g
            val code = response.c
            if (body == null || code != 200) {
                throw NetCoreException(4, code, "No body or code is not 200", null)
            }
            val content = body.string()!!
            val time = content.toDoubleOrNull() ?: throw NetCoreException(5, 17, "Body is not time: $content", null)
            val current = (time * 1000).toLong()
            val elapsed = interceptor.duration
            val localTime = SystemClock.elapsedRealtime()
            return TimeSyncInfo(current + elapsed / 2 - localTime, elapsed, api)
        }
        catch (failure: IOException) {
            throw NetDeviceHelper.wrapNetworkException(failure)
        }
        finally {
            sockFactory.setTimeSyncing(false)
        }
    }

    fun syncHeaderTime(timeout: Long, api: String): TimeSyncInfo {
        val sockFactory = sslConfig
        val interceptor = TimingInterceptor()
        val builder = m2.y_2(getHttpClient(timeout))
        builder.a(interceptor)
        val client = m2.z(builder)
        try {
            val host = Uri.parse(api).host!!
            resolveDns(30000L, host)
            sockFactory.setTimeSyncing(true)
            val request = CreatorLookup(2).apply {
                url(api)
                method("HEAD", null)
            }.build()
            val response = app.http2.C_2.e(client, request).c()
            val dateStr = response.f.c("Date")
            val date = dateStr?.let { q2.c_2.a(it) }
            if (date == null) {
                throw NetCoreException(5, 17, "Header not contains Date!", null)
            }
            val elapsed = interceptor.duration
            val localTime = SystemClock.elapsedRealtime()
            return TimeSyncInfo(date.time - localTime + elapsed / 2, elapsed, api)
        }
        catch (e: IOException) {
            throw NetDeviceHelper.wrapNetworkException(e)
        }
        finally {
            sockFactory.setTimeSyncing(false)
        }
    }
}
