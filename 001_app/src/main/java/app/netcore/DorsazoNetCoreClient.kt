/*
 * Implements NetCoreApi by binding to an external server package and reading device, environment,
 * lookup, token and user data from its service. Each service-backed method first calls
 * awaitService, which polls the connector state and waits on bindReady. onStateChanged opens
 * bindReady for state 3 and closes it for any other state, and asInterface2 registers callback
 * with each service it binds. Time sync, node listing and config come from the NetCore passed in,
 * and DNS goes through resolvers built from that NetCore's default servers. A missing service
 * value is raised as NetworkException; other failures are raised as NetCoreException with numeric
 * codes.
 */
package app.netcore

import java.security.cert.X509Certificate
import android.os.ConditionVariable
import android.os.IBinder
import android.os.IInterface
import android.os.SystemClock
import app.aidl.DorsazoService
import app.aidl.DorsazoServiceProxy
import app.dns.DnsResolver
import app.json.JsonUtils
import app.pkg2.AppUtils as FileUtils
import app.pkg2.ServiceConnector
import app.network2.NetworkException
import app.network2.NetworkHelper
import app.runtime.AppGlobals as ClientInfoFactory
import app.json2.JsonCodec
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.DnsInfo
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.Environment
import com.dorsazo.data.Lookup
import com.dorsazo.data.NetCoreConfig
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import java.io.IOException
import java.security.Provider
import java.util.ArrayList

class DorsazoNetCoreClient(mNetCore: NetCore) : ServiceConnector("com.dorsazo.server", "com.dorsazo.server.MService", "NetCore"), NetCoreApi {
    /**
     * Reset to null by teardown.
     */
    @JvmField
    var cachedService: EventDispatcher? = null
    @JvmField
    val netCore: NetCore = mNetCore
    /**
     * Built once at construction from the NetCore default servers; resolveDns tries them in this
     * list order.
     */
    @JvmField
    val dnsResolvers: ArrayList<DnsResolver> = mNetCore.buildServers(mNetCore.defaultServers)
    /**
     * Starts closed, so awaitService blocks until onStateChanged reports state 3.
     */
    @JvmField
    val bindReady = ConditionVariable(false)
    /**
     * Passed to registerClient on every bind in asInterface2.
     */
    @JvmField
    val callback = ClientCallbackStub(this)

    /**
     * Uses the local interface when the binder is in this process and already implements the
     * service type; otherwise it wraps the binder in a proxy. Either way the callback is
     * registered before returning, and a null binder fails at the non-null assertion.
     */
    override fun asInterface2(binder: IBinder?): IInterface {
        val dorsazoService = when {
            binder == null -> null
            else -> {
                val queryLocalInterface = binder.queryLocalInterface("com.dorsazo.server.aidl.IDorsazoService")
                when {
                    queryLocalInterface != null && queryLocalInterface is DorsazoService -> queryLocalInterface
                    else -> {
                        val dorsazoServiceProxy = DorsazoServiceProxy()
                        dorsazoServiceProxy.binder = binder
                        dorsazoServiceProxy
                    }
                }
            }
        }
        dorsazoService!!.registerClient(this.callback)
        return dorsazoService
    }

    override fun onDisconnected() {
    }

    /**
     * Closing on every other state makes a waiter that starts after a drop block again, instead of
     * passing on an earlier open.
     */
    override fun onStateChanged(i: Int) {
        when {
            i == 3 -> this.bindReady.open()
            else -> this.bindReady.close()
        }
    }

    /**
     * Polls every 10 ms until the state is one of 3 to 6. States 4, 5 and 6 throw codes 2, 1 and
     * 3. State 3 waits up to millisecond for bindReady and throws code 3 on timeout. While the
     * state stays outside 3 to 6, the loop has no overall time limit.
     */
    fun awaitService(millisecond: Long): DorsazoService {
        while (true) {
            val state = this.state
            if (state == 3 || state == 4 || state == 5 || state == 6) {
                when (state) {
                    4 -> throw NetCoreException(2, 0)
                    5 -> throw NetCoreException(1, 0)
                    6 -> throw NetCoreException(3, 0)
                    else -> when {
                        this.bindReady.block(millisecond) -> Unit
                        else -> throw NetCoreException(3, 0, "AcmeServer bind time out!", null as Throwable?)
                    }
                }
                // A missing binder after the ready signal is reported as code 3, the same as a
                // timeout.
                val dorsazoService = awaitBinder() as DorsazoService?
                if (dorsazoService == null) {
                    throw NetCoreException(3, 0)
                }
                return dorsazoService
            }
            SystemClock.sleep(10)
        }
    }

    override fun convertParams(parameters: HashMap<String, X509Certificate>): Map<String, X509Certificate>? {
        return parameters
    }

    /**
     * The service's device id must equal the MD5 of the local WLAN MAC. A missing id gives
     * NetworkException, and a mismatch gives code 1.
     */
    override fun getClientInfo(millisecond: Long): ClientInfo {
        val wlanMacAddress: String?
        val dorsazoService = awaitService(millisecond)
        wlanMacAddress = if (netCore.getEnvInfo(millisecond).myDevice()?.didFrom == "wlanMac") {
            NetworkHelper.getWlanMacAddress()
        } else {
            NetworkHelper.getWlanMacAddress()
        }
        val md5 = FileUtils.md5(wlanMacAddress!!, true)
        val did = dorsazoService.getDeviceId()
        if (did == null) {
            throw NetworkException()
        } else if (md5 != did) {
            throw NetCoreException(1, 0, "Acme has different did with local", null as Throwable?)
        }
        val model: String
        val deviceType: String
        // A smallest width of 600 dp or more counts as a tablet: 720 gives AndroidPad/12, and 411
        // gives Android/2.
        if (ClientInfoFactory.context().getResources().getConfiguration().smallestScreenWidthDp >= 600) {
            model = "AndroidPad"
            deviceType = "12"
        } else {
            model = "Android"
            deviceType = "2"
        }
        return ClientInfo(wlanMacAddress, md5, model, deviceType)
    }

    override fun getConfig(): NetCoreConfig {
        return NetCore.defaultConfig
    }

    override fun getEnvInfo(millisecond: Long): EnvInfo {
        val dorsazoService = awaitService(millisecond)
        val systemInfo = dorsazoService.getSystemInfo()
        if (systemInfo == null) {
            throw NetworkException()
        } else {
            val state = dorsazoService.getState()
            if (state == null) {
                throw NetworkException()
            } else {
                // Reads assets from the server package's own context. This call and the asset
                // listing sit outside the try, so their failures are not wrapped.
                val createPackageContext = ClientInfoFactory.context().createPackageContext("com.dorsazo.server", 0)
                val readEnvironmentString = createPackageContext.assets
                if (readEnvironmentString == null) {
                    throw NetCoreException(1, 0, "Can't get server asset", null)
                } else {
                    val list = readEnvironmentString.list("")
                    when {
                        list == null -> throw NetCoreException(1, 0, "Can't list server asset", null)
                        else -> {
                            // An asset list without environment is treated as an old
                            // implementation.
                            if ("environment" in list) {
                                try {
                                    val readEnvironmentString2 = NetworkHelper.readAssetText(readEnvironmentString, "environment")
                                    val decode = JsonUtils.getJsonParser(JsonCodec.INSTANCE).decodeFromString(readEnvironmentString2, Environment.serializer())
                                    val environment = decode as Environment
                                    val envInfo = environment.toEnvInfo()
                                    // Matches the entry whose nameEn equals the service state and
                                    // whose nameCn equals the system info.
                                    val index = envInfo.envList.indexOfFirst { environmentItem: EnvInfo.Env ->
                                        val nameEn = environmentItem.nameEn
                                        nameEn == state && environmentItem.nameCn == systemInfo
                                    }
                                    return when {
                                        // A match past the front is moved there, and the rest keep
                                        // their order: [A, B, C] with a match at 2 becomes [C, A,
                                        // B]. A match already at 0, or no match (-1), returns the
                                        // list as decoded.
                                        index > 0 -> {
                                            val selectedEnvList = arrayListOf(
                                                envInfo.envList[index])
                                            val otherEnvList: List<EnvInfo.Env> =
                                                envInfo.envList.filterIndexed { i, _ ->
                                                    index != i
                                                }
                                            selectedEnvList.addAll(otherEnvList)
                                            EnvInfo(selectedEnvList, envInfo.supportDevices)
                                        }
                                        else -> envInfo
                                    }
                                } catch (throwable: Throwable) {
                                    throw NetCoreException(1, 0, "Can't read environment!", throwable)
                                }
                            } else {
                                throw NetCoreException(1, 0, "old netcore impl - environment not found!", null)
                            }
                        }
                    }
                }
            }
        }

    }

    override fun getLookup(millisecond: Long): Lookup {
        val dorsazoService = awaitService(millisecond)
        // Names are queried in this order, so nodes come out grouped by name in the same order.
        val arrayOf = arrayOf("GC", "WS_GAME", "US", "SRS", "SGS", "CS", "UGC", "UGCBE")
        val list = arrayListOf<Lookup.Node>()
        for (cls in arrayOf) {
            val queryConfig = dorsazoService.queryConfig(cls)
            if (queryConfig != null) {
                if (queryConfig.isNotEmpty()) {
                    // The config value is a JSON string array, and each element becomes one node
                    // under that name: ["a","b"] for US yields two US nodes. Null or empty strings
                    // and empty arrays add nothing.
                    val decodeFromString = JsonUtils.getJsonParser(JsonCodec.INSTANCE).decodeFromString(queryConfig, ListSerializer(String.serializer())) as List<String>
                    if (decodeFromString.isNotEmpty()) {
                        for (str in decodeFromString) {
                            list.add(Lookup.Node(name = cls, baseUrl = str))
                        }
                    }
                }
            }
        }
        // Fails only when no name yields any URL.
        if (list.isEmpty()) {
            throw NetworkException()
        } else {
            return Lookup(list, Lookup.Delay())
        }
    }

    override fun getSecurityProvider(): Provider {
        // Throws the single shared companion instance each time, so its stack trace points to
        // where the companion was initialised rather than to this call.
        throw CONSCRYPT_UNSUPPORTED
    }

    /**
     * Delegates to NetCore without waiting for the service.
     */
    override fun getTimeSync(wifiMillisecond: Long): TimeSyncInfo {
        return netCore.syncTime(wifiMillisecond)
    }

    override fun getToken(millisecond: Long): Token {
        val dorsazoService = awaitService(millisecond)
        // Expiry in seconds, one day ahead: 1,000,000,000,000 ms now gives 1,000,000,000 + 86,400
        // = 1,000,086,400.
        val time = (System.currentTimeMillis() / 1000L) + 86400L
        return Token(dorsazoService.getAppVersion() ?: throw NetworkException(), dorsazoService.getFirmwareVersion()
                ?: throw NetworkException(), time)
    }

    override fun getUserInfo(millisecond: Long): UserInfo {
        val dorsazoService = awaitService(millisecond)
        // The status string is parsed as the numeric user id, and a non-numeric value makes toLong
        // throw NumberFormatException.
        val userId = dorsazoService.getStatus() ?: throw NetworkException()
        val uuid = dorsazoService.getUuid() ?: throw NetworkException()
        return UserInfo(userId.toLong(), uuid)
    }

    override fun isApiKeyValid(apiKey: String?): Boolean {
        return false
    }

    override fun isReachable(method: String): Boolean {
        return false
    }

    /**
     * Returns the NetCore default server list; the service is not consulted.
     */
    override fun listNodes(millisecond: Long): List<String> {
        return netCore.defaultServers
    }

    override fun reconnect() {
        // Waits up to 30 seconds for the service before asking it to reboot.
        awaitService(30000).reboot()
    }

    override fun reportEvent(apiKey: String?, protocol: Int, type: Int, code: Int, extra: Int, state: String) {
    }

    override fun resolveDns(
            millisecond: Long,
            domain: String
    ): DnsInfo {
        // Tries resolvers in list order and returns the first answer. An IOException moves on to
        // the next resolver, while other exceptions propagate. If every resolver fails or the list
        // is empty, code 2/11 is thrown.
        this.dnsResolvers.forEach {
            try {
                return it.resolve(millisecond.toInt(), domain)
            } catch (exception: IOException) {
            }
        }
        throw NetCoreException(2, 11, "", null)
    }

    override fun teardown() {
        // Unregisters before dropping the cached service reference.
        unregister()
        this.cachedService = null
    }

    companion object {
        @JvmField
        val CONSCRYPT_UNSUPPORTED = NetCoreException(1, 12, "Conscrypt not usable in old impl.", null)
    }
}
