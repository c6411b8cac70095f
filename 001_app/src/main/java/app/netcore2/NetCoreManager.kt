/*
 * Keeps the netcore client state for the app and steers how its API calls are paced. Env, lookup,
 * user, token, client info, certificate files and device id sit in ValueHolder caches that callers
 * wait on, while refetch runs one fetch job at a time on the "netcore" loop. reportApiState and
 * lookup changes (notifyChange with flag 2) drive a critical-state machine through changeCritical,
 * which arms delayed main-loop tasks to fall back and which shouldDelayApi reads to hold calls
 * back. Startup goes init, then initImpl on the worker loop, then didGotEnv, which marks the
 * module inited, notifies listeners and starts the first fetch.
 */
package app.netcore2

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Build
import android.os.SystemProperties
import app.netcore.EngineBase
import app.netcore.EventDispatcher
import app.netcore.NetCore
import app.netcore.NetCoreException
import app.AppConfig
import app.core.CallbackDispatcher
import app.core.UidPackageCache
import com.dorsazo.data.Blocks
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.DnsInfo
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.Lookup
import com.dorsazo.data.NetCoreConfig
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import app.dispatch.CommandRouter
import app.pkg2.AppUtils
import app.pkg2.Broadcaster
import ashy.earl.common.util.ListenerList
import app.runtime.AppGlobals
import app.runtime.BaseModule
import app.dns.DnsException
import app.data.FatalError
import app.im.ImManager
import app.im.ServiceFactory
import app.callback.PolicyTask
import app.downloader.tasks.TaskInvoker
import kotlinx.serialization.builtins.ListSerializer
import app.job.CancellableTask
import app.job.FunctionTask
import app.job.MessageLoop
import app.job.FunctionArgTask as ResultTask
import app.network2.NetworkHelper
import app.network2.Version
import app.shell.ShellRegistry
import dorsazo.client.KeyValueStore
import sync.ValueHolder
import app.binding.BoundFunction as ArgsTask
import app.binding.ParcelDecoder
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Random
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class NetCoreManager : BaseModule() {
    companion object {
        @JvmField
        val desKey = SecretKeySpec("CHANGEME".toByteArray(), "DES")

        @JvmField
        val ivSpec = IvParameterSpec("Examples".toByteArray())

        /**
         * Filled with the netcore store names by each instance's init; being a set, repeated inits
         * add no duplicates.
         */
        @JvmField
        val STORE_NAMES = HashSet<String>()

        @JvmField
        val publicEnvNames = arrayOf("public", "docker-public", "gray-docker", "gray")

        /**
         * The third argument is true only when Build.MODEL equals the one listed model.
         */
        @JvmField
        val CONFIG = NetCoreConfig("body", false, Build.MODEL in arrayOf("st-tb8788p1-01"))

        /**
         * Backs getInstance, as secondLazy backs mEncrypt; both values are cast on read, so a
         * factory that builds another type fails with ClassCastException at the first access.
         */
        @JvmField
        val instanceLazy = lazy(ServiceFactory(18))

        @JvmField
        val secondLazy = lazy(ServiceFactory(19))

        @JvmField
        val thirdLazy = lazy(ServiceFactory(20))

        /** The DES cipher (encrypt mode) of the values the netcore keeps in settings. */
        @JvmStatic
        val mEncrypt: javax.crypto.Cipher
            get() = secondLazy.value as javax.crypto.Cipher

        /**
         * The lazy runs its factory on the first call only; later calls return the same object.
         */
        @JvmStatic
        fun getInstance(): NetCoreManager = instanceLazy.value as NetCoreManager

        /** The optional netcore behaviours this build turns on. */
        @JvmField
        val ENABLED_FEATURES: Set<app.common.Feature> = setOf(app.common.Feature.RELOOKUP)

        /** What is dropped from the store when the build's env differs from the stored one. */
        @JvmField
        val CLEAR_KEYS: MutableSet<String> = app.config.ConfigKeys.keys
    }

    /**
     * Wall-clock time in ms when the pending exitRedCode task fires, or 0 when none is scheduled.
     */
    var exitRedCodeAt: Long = 0
    /**
     * Wall-clock time in ms of the next checkRedCode pass; reset to 0 when red-code checks stop.
     */
    var checkRedCodeAt: Long = 0
    /**
     * Non-null while a fetch is running; refetch uses it to run at most one fetch at a time.
     */
    var fetchJob: PolicyTask? = null
    var refetchPending = false
    /**
     * Both flags stay null until isPrivileged and isThirdPartyDevice first compute them; the
     * result is then kept for the life of the object.
     */
    var privileged: Boolean? = null
    var thirdPartyDevice: Boolean? = null
    var changeToNormalTask: FunctionTask? = null
    var exitRedCodeTask: FunctionTask? = null
    var checkRedCodeTask: CancellableTask? = null
    val envCache = ValueHolder<EnvInfo>(11, false)
    val lookupCache = ValueHolder<Lookup>(11, false)
    val userCache = ValueHolder<UserInfo>(11, false)
    val tokenCache = ValueHolder<Token>(11, false)
    val clientInfoCache = ValueHolder<ClientInfo>(11, false)
    /**
     * File name to raw certificate bytes, parsed on demand by loadCertificates.
     */
    val fileCache = ValueHolder<Map<String, ByteArray>>(11, false)
    val didCache = ValueHolder<String>(11, false)
    val listeners = ListenerList<EventDispatcher>()
    /**
     * Certificate key to the block entries for it, rebuilt as a whole by updateBlocks and read by
     * isBlocked, both under the object lock.
     */
    val blocks = HashMap<String, ArrayList<Blocks.Block>>()
    /**
     * Written only from a task that reportFatal posts to the main loop.
     */
    var lastError: FatalError = FatalError.EMPTY
    val uidCache = UidPackageCache.sharedConfig.value as UidPackageCache
    val mainLoop = AppGlobals.mainLoop()
    val handler = android.os.Handler(android.os.Looper.getMainLooper())
    val netcoreLoop = MessageLoop.create("netcore")
    val netCore = NetCore.getInstance()
    val lookupClient = LookupClient(netCore)
    val dnsRegistry = ShellRegistry(1)
    val storage = KeyValueStore.instance
    /**
     * The current critical state with its time and reason; changeCritical replaces it under the
     * object lock so shouldDelayApi can read it from other threads.
     */
    var critical: CriticalRecord = CriticalRecord.DEFAULT
    var redCodeState: RedCodeState = RedCodeState.EMPTY
    /**
     * Bounded history of state changes, persisted after each change by addDelayRecord.
     */
    val delayRecords = ArrayList<CriticalRecord>()
    /**
     * Per-method count of "error-server/50" replies among criticalApis; emptied each time the
     * state returns to Normal.
     */
    val errorCounts = HashMap<String, Int>()
    /**
     * Only these methods move the critical state in reportApiState; results of any other API are
     * ignored.
     */
    val criticalApis = listOf("register_client", "restore_client", "signin_client", "chk_ds_release_version", "get_ds_func_config_info", "screen_register", "screen_edit", "get_screen_info", "get_bind_verify_code", "chk_apk_update", "chk_rom_update", "get_screen_white_apps", "get_ds_player_schedule", "get_mock_screen_task", "get_multi_screen_play_content", "rpt_screen_pub_status")
    /**
     * APIs that shouldDelayApi never holds back, even in red code.
     */
    val noDelayApis = listOf("upload_ds_log")
    /**
     * Fallback servers, appended after the link's own servers when none of them looks local.
     */
    val presetDns = listOf("dns://223.5.5.5", "dns://223.6.6.6", "dns://61.139.2.69", "http://119.29.29.29", "http://182.254.116.116", "dns://180.76.76.76", "dns://221.11.1.67")
    /**
     * Starts as a copy of the presets and is then changed in place by the DNS update methods.
     */
    val dnsServers = ArrayList(presetDns)
    /**
     * Comma-joined form of the last local server list, so updateLocalDns can skip a list that has
     * not changed.
     */
    var localDnsKey = ""
    val imManager = ImManager.instance
    val screenStateListener = ScreenStateListener(this)
    val commandRouter = CommandRouter(this, 1)

    init {
        STORE_NAMES.addAll(arrayOf("netcore_user", "netcore_block", "netcore_client", "netcore_lookup", "netcore_token"))
        // The channel picks how DNS servers are chosen; the listener repeats the update on each
        // Broadcaster event, and the direct call covers the network state at start, returning
        // early when offline.
        when (AppConfig.channel) {
            "brand-a", "brand-c7", "ka-global" -> {
                Broadcaster.get().addListener { updateLocalDns() }
                updateLocalDns()
            }
            "brand-b", "brand-bgray" -> {
                Broadcaster.get().addListener { updatePresetDns() }
                updatePresetDns()
            }
            "docker" -> {
                // The docker channel only puts one fixed server ahead of the presets and registers
                // no listener.
                dnsServers.add(0, "dns://192.168.100.140")
            }
        }
    }

    fun getUserInfo(): UserInfo? {
        return userCache.await(0L)
    }

    fun notifyChange(flags: Int) {
        // Listeners get every change first; only flag 2 (lookup changed) also re-evaluates red
        // code.
        for (listener in listeners)
            listener.dispatchChange(flags)
        if ((flags and 2) != 0) {
            // Re-evaluate the red-code settings from the current lookup
            val lookup = lookupCache.peek() ?: return
            val state = redCodeState
            val delay = lookup.delay
            // A lookup means red code only when delay.redCode is exactly 799.
            val red = delay.redCode == 799
            // redCodeState is rebuilt only when a field differs; a change of interval or recovery
            // bounds while staying red updates the values without a transition.
            if (state.redCode != red || state.inter != delay.inter || state.recoveryMin != delay.recoveryMin || state.recoveryMax != delay.recoveryMax) {
                redCodeState = RedCodeState.fromDelay(lookup.delay)
                val now = System.currentTimeMillis()
                val current = critical.state
                // Example: state Normal and the new lookup carries 799, so the state enters
                // RedCode; state RedCode and the code is gone, so it moves to RedCodeExiting and
                // waits for the recovery delay.
                if (current != CriticalState.RedCode && redCodeState.redCode) {
                    changeCritical(CriticalRecord(now, CriticalState.RedCode, "lookup-changed"))
                    return
                }
                if (current == CriticalState.RedCode && !redCodeState.redCode) {
                    changeCritical(CriticalRecord(now, CriticalState.RedCodeExiting, "lookup-changed"))
                }
            }
        }
    }

    fun getClientInfo(): ClientInfo? {
        return clientInfoCache.await(0L)
    }

    fun getLookup(): Lookup? {
        return lookupCache.await(0L)
    }

    fun reportApiState(method: String, state: String) {
        if (method !in criticalApis)
            return
        // Only server 50x errors are counted; other failures can still move the state but add
        // nothing to the counts.
        if (state.startsWith("error-server/50"))
            errorCounts[method] = (errorCounts[method] ?: 0) + 1
        when (critical.state) {
            CriticalState.Normal -> {
                // Example: in Normal, "register_client" gets "error-server/503", its count becomes
                // 1 and the state goes to MaybeCritical; two more such errors make the sum 3 and
                // the state Critical, with reason "register_client:3".
                if (state != "ok" && errorCounts.isNotEmpty())
                    changeCritical(CriticalRecord(System.currentTimeMillis(), CriticalState.MaybeCritical, method))
            }
            CriticalState.MaybeCritical -> {
                // In MaybeCritical any "ok" from a critical API goes straight back to Normal,
                // where the counts are cleared.
                if (state == "ok")
                    changeCritical(CriticalRecord(System.currentTimeMillis(), CriticalState.Normal, "$method/ok"))
                else if (errorCounts.values.sum() >= 3) {
                    changeCritical(CriticalRecord(System.currentTimeMillis(), CriticalState.Critical,
                        errorCounts.entries.joinToString { "${it.key}:${it.value}" }))
                }
            }
            CriticalState.Critical -> {
                if (state == "ok")
                    changeCritical(CriticalRecord(System.currentTimeMillis(), CriticalState.MaybeNormal, "$method/ok"))
            }
            CriticalState.MaybeNormal -> {
                // In MaybeNormal a new 50x sends the state back to Critical; red-code states are
                // never changed from here.
                if (state != "ok" && state.startsWith("error-server/50"))
                    changeCritical(CriticalRecord(System.currentTimeMillis(), CriticalState.Critical,
                        errorCounts.entries.joinToString { "${it.key}:${it.value}" }))
            }
            else -> {}
        }
    }

    fun isBlocked(cert: String): Boolean {
        synchronized(this) {
            val list = blocks[cert] ?: return false
            // Runs for a binder caller, so the calling uid picks the package whose version is
            // checked.
            val pkg = uidCache.getPackageName(Binder.getCallingUid())
            val ver: Version = try {
                Version.parse(uidCache.packageManager.getPackageInfo(pkg, 0).versionName)
            } catch (e: PackageManager.NameNotFoundException) {
                // A package that cannot be found is compared as Version.ZERO.
                Version.ZERO
            }
            for (block in list) {
                // An entry with an empty package name blocks every caller of that certificate.
                if (block.packageName.isEmpty())
                    return true
                // Example: an entry for package P with maxVersion 2.0 blocks P at 1.5 and lets P
                // at 2.1 through; an empty versionName blocks every version of P.
                if (block.packageName == pkg && (block.versionName.isEmpty() || ver.compareTo(block.maxVersion) <= 0))
                    return true
            }
            return false
        }
    }

    fun shouldDelayApi(api: String): Boolean {
        val msg = "shouldDelayApi: $api"
        if (ParcelDecoder.isLogEnabled())
            ParcelDecoder.logVerbose("NetCoreManager", null, msg, null)
        // Only RedCode and RedCodeExiting hold calls back; the state is read under the lock
        // changeCritical writes it under.
        if (api in noDelayApis)
            return false
        val st = synchronized(this) {
            critical.state
        }
        return st == CriticalState.RedCode || st == CriticalState.RedCodeExiting
    }

    fun refetch2() {
        // Both token caches are cleared before the refetch is posted, so the fetch starts with no
        // token held here.
        tokenCache.reset()
        netCore.tokenCache.invalidate()
        mainLoop.post(FunctionTask(this::refetch))
    }

    fun updateLocalDns() {
        if (!Broadcaster.get().isConnected()) return
        val info = NetworkHelper.getLinkInfo(AppGlobals.context())
        val linkMsg = "updateLocalDns, linkInfo: $info"
        if (ParcelDecoder.isLogEnabled())
            ParcelDecoder.logInfo("NetCoreManager", null, linkMsg, null)
        val dns1 = info.dns.filter { it != "0.0.0.0" }
        val dns = dns1.map { "dns://$it" }
        val dnsKey = dns.joinToString(",")
        if (dnsKey == localDnsKey)
            return
        val changedMsg = "updateLocalDns, dns changed: $dns"
        if (ParcelDecoder.isLogEnabled())
            ParcelDecoder.logInfo("NetCoreManager", null, changedMsg, null)
        dnsServers.clear()
        dnsServers.addAll(dns)
        val hasLocal = dns.firstOrNull { it.startsWith("dns://10.255.") || it.startsWith("dns://10.10.") } != null
        if (!hasLocal)
            dnsServers.addAll(presetDns)
        localDnsKey = dnsKey
        // Listeners hear of the new list through notifyChange(512) on the main loop.
        AppGlobals.mainLoop().post(ResultTask(this::notifyChange, 512))
    }

    fun updatePresetDns() {
        if (!Broadcaster.get().isConnected()) return
        val info = NetworkHelper.getLinkInfo(AppGlobals.context())
        val msg = "updatePresetDns, linkInfo: $info"
        if (ParcelDecoder.isLogEnabled())
            ParcelDecoder.logInfo("NetCoreManager", null, msg, null)
        val hosts = emptyMap<String, String>()
        // The exact type "ctlte" gets its own three servers with no host overrides, and is the
        // only branch here that notifies listeners.
        if (info.networkType == "ctlte") {
            DnsCache.setHosts(hosts)
            dnsServers.clear()
            dnsServers.add("dns://61.139.2.69")
            dnsServers.add("dns://218.2.2.2")
            dnsServers.add("dns://218.4.4.4")
            AppGlobals.mainLoop().post(ResultTask(this::notifyChange, 512))
            return
        }
        dnsServers.clear()
        dnsServers.addAll(presetDns)
        // Any other type containing "lte" keeps the presets and pins fixed host names to fixed
        // addresses; every other type clears the overrides.
        if (info.networkType.contains("lte")) {
            DnsCache.setHosts(mapOf(
                Pair("ssdlook.brand-b.example", "203.0.113.122"),
                Pair("ssdauth.brand-b.example", "203.0.113.122"),
                Pair("ssddvc.brand-b.example", "203.0.113.122"),
                Pair("ssdim.brand-b.example", "203.0.113.99"),
                Pair("ssddvcgray.brand-b.example", "203.0.113.122"),
            ))
            return
        }
        DnsCache.setHosts(hosts)
    }

    fun addListener(listener: EventDispatcher) {
        // Listeners must be added on the main thread.
        AppUtils.checkMainThread()
        listeners.add(listener)
    }

    override fun init() {
        if (ParcelDecoder.isLogEnabled())
            ParcelDecoder.logInfo("netcore", null, "NetCoreManager~ init...", null)
        // The command router is hooked to IM messages before env loading starts on the worker
        // loop.
        imManager.addMessageListener(commandRouter)
        AppGlobals.workerLoop().post(FunctionTask(this::initImpl).whenDone(this::didGotEnv))
    }

    /** Loads env.json, the root CAs and what the last run stored (TaskInvoker kind 19); worker loop. */
    fun initImpl(): EnvInfo =
        TaskInvoker(0, this, NetCoreManager::class.java, "initImpl", "initImpl()Lcom/dorsazo/data/EnvInfo;", 0, 19).invoke() as EnvInfo

    /** After [initImpl]: tells the listeners the env is there and starts fetching the rest. */
    fun didGotEnv(env: EnvInfo?, error: Throwable?) {
        // A missing env or an error reports a fatal error and leaves the module uninited, so
        // currentEnv on the main loop then throws.
        if (error != null || env == null) {
            reportFatal(FatalError(1, "netcore init failed: ${error?.message}"))
            return
        }
        markInited()
        notifyChange(1)
        refetch()
    }

    /** True when this process is the server app itself (not a client using its netcore). */
    fun isServerApp(): Boolean = AppGlobals.getPackageName() == "com.dorsazo.server"

    fun addDelayRecord(record: CriticalRecord) {
        delayRecords.add(record)
        // Trimming starts once the list reaches 21 entries and drops the oldest until 15 remain,
        // so the stored list holds 15 to 20 records.
        if (delayRecords.size > 20)
            while (delayRecords.size > 15)
                delayRecords.removeAt(0)
        val copy = ArrayList(delayRecords)
        // The whole list is written again on each change.
        storage.put("netcore_delay_records", storage.adapter(ListSerializer(CriticalRecord.serializer())), copy)
    }

    fun loadCertificates(): HashMap<String, X509Certificate> {
        val raw = fileCache.await(0L)
        val rc = HashMap<String, X509Certificate>()
        if (raw != null) {
            val factory = CertificateFactory.getInstance("X.509")
            for (entry in raw.entries) {
                // Entries that fail to parse are skipped, so the map holds only the readable
                // certificates, keyed by file name; with no files it is empty.
                val certificate = try {
                    factory.generateCertificate(ByteArrayInputStream(entry.value)) as X509Certificate
                } catch (e: Throwable) {
                    continue
                }
                rc[entry.key] = certificate
            }
        }
        return rc
    }

    fun checkRedCode(reason: String, enter: Boolean) {
        val msg = "checkRedCode: $enter - $reason"
        if (ParcelDecoder.isLogEnabled())
            ParcelDecoder.logInfo("NetCoreManager", null, msg, null)
        if (enter) {
            // Entering forces a refreshing fetch now and then repeats this check every
            // redCodeState.inter seconds, e.g. inter 30 gives 30000 ms, until a call with enter
            // false cancels it.
            refetch(true)
            val delay = redCodeState.inter * 1000L
            checkRedCodeTask?.cancel()
            // Check again after the lookup's interval
            val task = ArgsTask({ again: Boolean, why: String -> checkRedCode(why, again) }, true, reason, 1)
            mainLoop.postDelayed(task, delay)
            checkRedCodeTask = task
            checkRedCodeAt = System.currentTimeMillis() + delay
        } else {
            checkRedCodeTask?.cancel()
            checkRedCodeTask = null
            checkRedCodeAt = 0L
        }
    }

    @Throws(NetCoreException::class, IllegalAccessException::class)
    fun buildClientInfo(): ClientInfo {
        val channel = AppConfig.channel
        // Waits up to 20000 ms for the MAC, from which the default device id is built.
        var mac = WifiMacFetcher.inst.waitForMac(20000L)
        var did = AppUtils.deviceIdFromMac(mac, true)
        // Known device models take the preset id and a fixed MAC, and x86 builds read the id from
        // disk, throwing if it is missing.
        if (Build.MODEL in NetCore.knownDevices) {
            did = NetCore.presetDid()
            mac = "00:00:00:00:00:03"
        } else if (channel == "brand-a" && SystemProperties.get("ro.arch", "") == "x86") {
            did = NetCore.readDidFromDisk() ?: throw NetCoreException(1, 0, "Can't read did from disk", null)
        } else if (channel == "brand-b" || channel == "brand-bgray") {
            // These channels return here, so their id never gets the third-party prefix.
            return ClientInfo(mac, did, "AndroidPad", "12")
        } else if (SystemProperties.get("ro.arch", "") == "x86") {
            did = NetCore.readDidFromDisk() ?: throw NetCoreException(1, 0, "Can't read did from disk", null)
        } else if (!isPrivileged()) {
            // Wait until a non-empty device id shows up
            while (true) {
                // A failed or timed-out wait is retried, so this blocks until some non-empty id
                // arrives.
                val value = try {
                    didCache.await(10000L)
                } catch (e: Throwable) {
                    continue
                }
                if (value != null && value.isNotEmpty()) {
                    did = value
                    break
                }
            }
            mac = "00:00:00:00:00:03"
        }
        // Example: device id "abc" on a third-party device becomes "3part_abc".
        val finalDid = if (isThirdPartyDevice()) "3part_$did" else did
        return ClientInfo(mac, finalDid, "AndroidPad", "12")
    }

    fun resolveDns(host: String?): DnsInfo? {
        if (host == null)
            return null
        val inMem = dnsRegistry.get(host)
        // A registry entry that has not expired wins; otherwise DnsCache resolves the host, and
        // only a DnsException turns into null.
        if (inMem != null && !inMem.isExpired())
            return inMem
        return try {
            DnsCache.resolve(2000, host)
        } catch (e: DnsException) {
            null
        }
    }

    fun changeCritical(rec: CriticalRecord) {
        val next = rec.state
        val current = critical.state
        if (next == current)
            return
        val msg = "critical state changed: $current -> $next"
        if (ParcelDecoder.isLogEnabled())
            ParcelDecoder.logInfo("NetCoreManager", null, msg, null)
        // critical still holds the old record here, so notify is true when entering RedCode or
        // when going from RedCodeExiting to Critical.
        val notify = next == CriticalState.RedCode || (next == CriticalState.Critical && critical.state == CriticalState.RedCodeExiting)
        when (next) {
            CriticalState.Normal -> {
                // Returning to Normal stops the red-code checks, clears the error counts and
                // records the change.
                checkRedCode(critical.reason, false)
                errorCounts.clear()
                addDelayRecord(rec)
            }
            CriticalState.Critical -> {
                // Critical also starts the periodic checks; a fall back from MaybeNormal is not
                // recorded again.
                checkRedCode("enter-critical", true)
                if (critical.state != CriticalState.MaybeNormal)
                    addDelayRecord(rec)
            }
            CriticalState.MaybeNormal -> scheduleNormal(true)
            CriticalState.RedCode -> {
                if (critical.state == CriticalState.RedCode)
                    return
                checkRedCode(rec.reason, true)
                addDelayRecord(rec)
            }
            CriticalState.RedCodeExiting -> {
                // Only RedCode may move to RedCodeExiting; from any other state the change is
                // dropped without storing the record.
                if (critical.state != CriticalState.RedCode)
                    return
                scheduleExitRedCode(true)
                addDelayRecord(rec)
            }
            else -> {}
        }
        // Leaving MaybeNormal or RedCodeExiting cancels the timer that state had armed.
        when (critical.state) {
            CriticalState.MaybeNormal -> scheduleNormal(false)
            CriticalState.RedCodeExiting -> scheduleExitRedCode(false)
            else -> {}
        }
        synchronized(this) {
            // The record is stored only after the timers are set, so other threads see the new
            // state once it is ready.
            critical = rec
        }
        if (notify) {
            for (listener in listeners)
                listener.dispatchChange(128)
        }
    }

    fun currentEnv(): EnvInfo.Env {
        // On the main loop it must not block, so it needs a finished init and peeks; other threads
        // wait up to 10000 ms, and a null env throws NullPointerException.
        if (MessageLoop.current() == mainLoop) {
            throwIfNotInit()
            return envCache.peek()!!.envList[0]
        }
        val info = envCache.await(10000L)
        return info!!.envList[0]
    }

    fun isThirdPartyDevice(): Boolean {
        // True only when the shell package is installed and the model is in the list; cached
        // without a lock, unlike isPrivileged.
        if (thirdPartyDevice != null) return thirdPartyDevice!!
        val stb = try {
            AppGlobals.context().packageManager.getPackageInfo("ashy.earl.valberen", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
        val models = arrayOf("QUAD-CORE A133 b6", "HD40M", "ZC-40M", "RT352F_CGJS", "ZC-H352", "AIOT-352SE", "CS358S1", "RT352F_SZCG", "RT352F_HSL", "HiDPTAndroid Hi3751V352")
        return (stb && Build.MODEL in models).also { thirdPartyDevice = it }
    }

    @Synchronized
    fun isPrivileged(): Boolean {
        if (privileged != null) return privileged!!
        // Privileged means running in the server process itself, the server package being a system
        // app, or the shell package being installed.
        if (AppGlobals.processName() == "com.dorsazo.server") {
            return true.also { privileged = it }
        }
        val packageManager = AppGlobals.context().packageManager
        val systemServer = try {
            (packageManager.getApplicationInfo("com.dorsazo.server", 0).flags and ApplicationInfo.FLAG_SYSTEM) != 0
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
        val shell = try {
            packageManager.getPackageInfo("ashy.earl.valberen", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
        return (systemServer || shell).also { privileged = it }
    }

    /** Three quiet minutes in MaybeNormal: back to Normal. */
    fun changeToNormal() {
        changeToNormalTask = null
        changeCritical(CriticalRecord(System.currentTimeMillis(), CriticalState.Normal, "maybe-normal-timeout"))
    }

    /** The recovery delay of red code has passed: API calls go out again. */
    fun exitRedCode() {
        exitRedCodeTask = null
        exitRedCodeAt = 0
        changeCritical(CriticalRecord(System.currentTimeMillis(), CriticalState.Normal, "red-code-exited"))
    }

    private fun throwIfNotInit() {
        if (!isInited) throw IllegalStateException("NetCoreManager not inited yet")
    }

    fun scheduleNormal(enter: Boolean) {
        if (enter) {
            // Entering again keeps the running three-minute timer rather than restarting it.
            if (changeToNormalTask != null)
                return
            FunctionTask(this::changeToNormal).also {
                mainLoop.postDelayed(it, 180000L)
                changeToNormalTask = it
            }
        } else {
            changeToNormalTask?.cancel()
            changeToNormalTask = null
        }
    }

    fun scheduleExitRedCode(enter: Boolean) {
        if (enter) {
            exitRedCodeTask?.cancel()
            // Picks a delay between recoveryMin and recoveryMax seconds inclusive: min 60 and max
            // 120 give nextInt(61), so 60 to 120 s; unlike scheduleNormal, this restarts the
            // timer.
            val seed = Random().nextInt(redCodeState.recoveryMax - redCodeState.recoveryMin + 1)
            val delay = (redCodeState.recoveryMin + seed) * 1000L
            exitRedCodeAt = System.currentTimeMillis() + delay
            FunctionTask(this::exitRedCode).also {
                mainLoop.postDelayed(it, delay)
                exitRedCodeTask = it
            }
        } else {
            exitRedCodeTask?.cancel()
            exitRedCodeTask = null
            exitRedCodeAt = 0
        }
    }

    fun reportFatal(error: FatalError) {
        // Posting keeps every write of lastError on the main loop whatever thread reports.
        FunctionTask { lastError = error }.also {
            mainLoop.post(it)
        }
    }

    @Synchronized
    fun updateBlocks(blocks: Blocks) {
        // The map is rebuilt under the same lock isBlocked takes, so a reader sees either the old
        // or the new set, never a mix.
        this.blocks.clear()
        blocks.items.forEach {
            var versions = this.blocks[it.cert]
            if (versions == null) {
                versions = ArrayList()
                this.blocks[it.cert] = versions
            }
            versions.add(it)
        }
    }

    fun refetch(refresh: Boolean = false) {
        // While a fetch runs, later calls only set refetchPending, and their refresh flag is not
        // kept.
        if (fetchJob != null) {
            refetchPending = true
            return
        }
        refetchPending = false
        fetchJob = EngineBase.startWithDefaults(ConfigFetchTask(this, refresh), CallbackDispatcher(10, this), netcoreLoop, null, 4)
    }
}
