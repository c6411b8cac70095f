/*
 * Exposes NetCoreService's manager state to other processes through a binder stub. Most getters
 * read the manager caches through await(0L) or delegate to the manager. Caller identity comes from
 * Binder.getCallingUid and is resolved to a package and version by service.callerResolver. That
 * identity is used for callback registration, request reporting and the per-caller config. setDns,
 * restart and configureInterface change state, and reportApiState work is posted to
 * service.handler.
 */
package app.netcore2

import android.os.Binder
import android.os.SystemClock
import app.runtime.AppGlobals as AppHolder
import app.netcore.ipc.NetCoreCallback
import app.netcore.ipc.NetCoreModuleStub
import app.binding.ParcelDecoder as Logs
import app.network2.Version
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.DnsInfo
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.Lookup
import com.dorsazo.data.NetCoreConfig
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import com.dorsazo.server.report.UmengReporter as ApiReporter
import com.dorsazo.server.report.ReportManager
import java.util.Locale
import org.json.JSONObject

class NetCoreBinder(val service: NetCoreService) : NetCoreModuleStub() {
    init {
        // Binds this stub to the given interface descriptor so that queryLocalInterface can return
        // it within the same process.
        attachInterface(this, "com.dorsazo.module.netcore.INetCoreModule")
    }
    /**
     * A null callback is still registered with the caller's details, but reportCode(96) is sent
     * only to a non-null one.
     */
    override fun registerCallback(callback: NetCoreCallback?, eventMask: Int) {
        val callerUid = Binder.getCallingUid()
        val callerPkg = service.callerResolver.getPackageName(callerUid)
        val callerVer = service.callerResolver.getVersion(callerUid)
        val callback2 = CallbackInfo(eventMask, callerUid, callerPkg, callerVer)
        service.callbacks.register(callback, callback2)
        callback?.reportCode(96)
    }
    override fun isReachable(key: String?): Boolean {
        // A null key returns false without consulting the manager.
        return service.manager.isBlocked(key ?: return false)
    }
    override fun isBlocked(key: String?): Boolean {
        return service.manager.shouldDelayApi(key ?: return false)
    }
    /**
     * lastError is read while holding the manager's monitor.
     */
    override fun getState() = service.manager.let { manager -> synchronized(manager) { manager.lastError } }
    override fun getToken(): Token? {
        return service.manager.tokenCache.await(0L)
    }
    override fun getInterfaces(): ArrayList<String?>? {
        // The keys are copied into a new list; the result is null when the cache returns no map.
        return service.manager.fileCache.await(0L)?.keys?.let { ArrayList(it) }
    }
    /**
     * A null key, a missing map or an unknown key all return null.
     */
    override fun fetchBytes(key: String?): ByteArray? {
        if (key != null) {
            val map = service.manager.fileCache.await(0L)
            if (map != null) {
                return map[key]
            }
        }
        return null
    }
    override fun getUserInfo(): UserInfo? {
        return service.manager.getUserInfo()
    }
    override fun getEnvInfo(): EnvInfo? {
        return service.manager.envCache.await(0L)
    }
    override fun getClientInfo(): ClientInfo? {
        return service.manager.getClientInfo()
    }
    override fun getAddresses(): MutableList<String?>? {
        return service.manager.dnsServers
    }
    override fun setDns(dnsInfo: DnsInfo?) {
        val manager = service.manager
        if (dnsInfo != null) {
            val uptimeMillis = SystemClock.uptimeMillis()
            // Only entries whose time lies at most one day ahead are taken
            if (dnsInfo.timeoutAt - uptimeMillis <= 86400000L) {
                // Entries are keyed by domain.
                manager.dnsRegistry.put(dnsInfo.domain, dnsInfo)
            }
        }
    }
    override fun getDnsInfo(key: String?): DnsInfo? {
        return service.manager.resolveDns(key)
    }
    override fun restart() {
        service.manager.refetch2()
    }
    override fun configureInterface(
        key: String?,
        httpConnectTimeoutMs: Int,
        httpReadTimeoutMs: Int,
        tcpConnectTimeoutMs: Int,
        udpTimeoutMs: Int,
        reason: String?
    ) {
        // The caller is resolved before the null check, so it is resolved even for calls that
        // report nothing.
        val callerUid = Binder.getCallingUid()
        val callerPkg = service.callerResolver.getPackageName(callerUid)
        val callerVer = service.callerResolver.getVersion(callerUid)
        val reporter = ApiReporter.instance
        // Without a key and a reason, nothing is reported and no state is updated.
        if (key == null || reason == null) {
            return
        }
        reporter.onApiRequest(
            callerPkg,
            key,
            httpConnectTimeoutMs,
            httpReadTimeoutMs,
            tcpConnectTimeoutMs,
            udpTimeoutMs,
            reason
        )
        val versionName = callerVer.name
        val currentTimeMillis = System.currentTimeMillis()
        // Milliseconds become seconds with three decimals; Locale.CHINA uses a dot separator, so
        // 12345 ms becomes "12.345".
        val time = String.format(Locale.CHINA, "%.3f", currentTimeMillis / 1000.0)
        // The JSON is assembled by hand: strings are escaped with JSONObject.quote, ub and db stay
        // integers, and ut and dt become float seconds, so 2500 becomes 2.5.
        val json = "{\"pkg\":${JSONObject.quote(callerPkg)}, \"v\":${JSONObject.quote(versionName)}, " +
            "\"m\":${JSONObject.quote(key)}, \"t\":$time, \"ub\":$httpConnectTimeoutMs, \"db\":$httpReadTimeoutMs, " +
            "\"ut\":${tcpConnectTimeoutMs / 1000.0f}, \"dt\":${udpTimeoutMs / 1000.0f}, \"rst\":${JSONObject.quote(reason)}}"
        // The event is reported under this app's own package name, not the caller's.
        ReportManager.get().reportEvent(AppHolder.context().packageName, "api_request", json)
        val manager = service.manager
        // reportApiState is posted to run on service.handler instead of the binder thread.
        service.handler.post { manager.reportApiState(key, reason) }
    }
    override fun getLookup(): Lookup? {
        return service.manager.getLookup()
    }
    override fun getTimeSync(): TimeSyncInfo? {
        // A mock time takes precedence; otherwise lastSyncInfo is returned only when
        // ready.block(-1L) returns true, and null is returned otherwise.
        service.timeSync.let { return it.mockTimeInfo?:if(it.ready.block(-1L)) it.lastSyncInfo else null }
    }
    override fun getConfig(): NetCoreConfig {
        val callerUid = Binder.getCallingUid()
        val callerPkg = service.callerResolver.getPackageName(callerUid)
        val callerVer = service.callerResolver.getVersion(callerUid)
        // This is true only for listed packages below a version threshold. For settings, 4.x below
        // 4.1.132 or 3.x below 3.1.152 qualifies, and other majors are false. For launch, 3.x
        // below 3.1.24 or 2.x below 2.286.0 qualifies.
        var item = when (callerPkg) {
            "com.dorsazo.settings" -> if (callerVer.name.startsWith("4.")) callerVer.compareTo(Version("4.1.132")) < 0 else callerVer.name.startsWith("3.") && callerVer.compareTo(Version("3.1.152")) < 0
            "com.dorsazo.player" -> callerVer.compareTo(Version("3.759.0")) < 0
            "com.dorsazo.launch" -> (callerVer.name.startsWith("3.")&&callerVer.compareTo(Version("3.1.24")) < 0)||callerVer.name.startsWith("2.")&&callerVer.compareTo(Version("2.286.0")) < 0
            "com.dorsazo.hardware" -> callerVer.compareTo(Version("1.260.17")) < 0
            "com.dorsazo.leansettings" -> callerVer.compareTo(Version("1.2.24")) < 0
            "com.dorsazo.tpgame" -> callerVer.compareTo(Version("1.1.5")) < 0
            "com.dorsazo.yumchina.activate" -> callerVer.compareTo(Version("1.89.0")) < 0
            "com.dorsazo.roulettegame" -> callerVer.compareTo(Version("2.0.13")) < 0
            "com.dorsazo.xaioqi" -> callerVer.compareTo(Version("2.1.28")) < 0
            "com.dorsazo.browse" -> callerVer.compareTo(Version("1.32.0")) < 0
            else -> false
        }
        val message = "getConfigVersioned, uid:${callerUid}, pkg:${callerPkg}, version:${callerVer.name}: ${item}"
        // The decision is logged only in debug builds.
        if (Logs.isDebug()) {
            Logs.log("TAG", null, message, null)
        }
        NetCoreManager.CONFIG.let {
            // Matching callers get a copy with defaultTrustAll set; everyone else gets CONFIG
            // unchanged.
            return if(item) it.copy(defaultTrustAll=true) else it
        }
    }
}
