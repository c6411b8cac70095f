/*
 * Holds a method reference and, when invoked, switches on taskIndex to run one fixed routine
 * against its receiver, casting the receiver to the type that routine expects. The index chosen by
 * whoever posts the task has to match the receiver's type, or the cast throws. Several indices run
 * the same routine, and any index not listed, including 18, takes the WifiMacFetcher branch.
 * Routines that compute something return it, such as the screen check flag, the disk data, the
 * loaded environment or the fetched MAC. The rest fall through to return Unit.
 */
package app.downloader.tasks

import adb.EthernetModule
import adb.FileModule
import adb.ValbeRenClient
import adb.RuntimeModule
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.WindowManager
import app.media.ScreenCapture
import app.json2.JsonCodec
import com.dorsazo.data.Blocks
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.Lookup
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import com.dorsazo.server.monitor.ActivityUrgent
import com.dorsazo.server.netcore.TimezoneService
import common.BuildEnv
import app.core.BoundDispatcher
import app.http.ClientSocket
import app.job.FunctionArgTask
import app.core.ServerState
import app.netcore.NetCoreException
import net.IpAssignment
import app.http.HttpServer2
import app.im.ImManager
import app.job.FunctionTask
import app.json.JsonUtils
import kotlin.jvm.internal.FunctionReferenceImpl
import monitor.BrightnessManager
import monitor.CodecBlockMonitor
import monitor.DiskMonitor
import monitor.FileGuard
import monitor.HealthMonitor
import monitor.MediaBlockMonitor
import monitor.MonochromeScreenChecker
import monitor.SystemManager
import monitor.WifiStateReceiver
import app.network2.NetworkHelper
import app.netcore2.CriticalRecord
import app.netcore2.NetCoreManager
import app.netcore2.NtpManager
import app.netcore2.CriticalState as RedCodeMode
import app.netcore2.RedCodeState
import app.netcore2.WifiMacFetcher
import app.runtime.AppGlobals
import app.screen3.ScreenManager
import app.binding.ParcelDecoder
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.Inet4Address

/**
 * Method reference that dispatches on [taskIndex] to the target method of its receiver.
 */
@Suppress("SpellCheckingInspection")
class TaskInvoker(
    arity: Int, receiver: Any?, owner: Class<*>, name: String, signature: String,
    flags: Int, val taskIndex: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), () -> Any? {
    /**
     * The name and signature given to the base reference play no part here; only taskIndex and
     * receiver decide what runs.
     */
    override fun invoke(): Any? {
        when (taskIndex) {
            // Indices 0 and 1 both run the resource check; setConfig posts index 0 and recheck
            // posts index 1.
            0 -> (receiver as DownloadManager).check()
            1 -> (receiver as DownloadManager).check()
            2 -> {
                val server = receiver as HttpServer2
                // Frees one slot in pendingCount before the queue is drained, so the loop below
                // can admit a client.
                server.pendingCount--
                val q = server.queue
                if (q.isNotEmpty()) {
                    // Clients are admitted until one worker slot is taken. The first polled client
                    // raises pendingCount to 1, so at most one queued socket is handed over per
                    // pass; an empty queue ends the pass.
                    while (server.pendingCount < 1) {
                        val client = q.poll() as ClientSocket? ?: break
                        // The client's scheduled handler is cancelled and cleared before its
                        // socket is handed to handlerHttp on the handler thread.
                        client.handler?.cancel()
                        client.handler = null
                        server.pendingCount++
                        val handler = server.handlerThread
                        if (handler != null) {
                            val ref = BoundDispatcher(1, server, HttpServer2::class.java, "handlerHttp",
                                "handlerHttp(Ljava/net/Socket;)V", 0, 11)
                            handler.post(FunctionArgTask(ref, client.socket))
                        }
                    }
                }
            }
            3 -> (receiver as ImManager).relogin2()
            4 -> (receiver as ActivityUrgent).let {
                // A stopped monitor does nothing. Otherwise the recheck task reference is cleared
                // and listeners receive the screen manager's merged config.
                if (!it.stopped) {
                    it.recheckTask = null
                    it.screenListener.dispatch(it.screenManager.mergedConfig)
                }
            }
            5 -> (receiver as FileGuard).let { guard ->
                val file = guard.file
                fun fix(): Boolean {
                    if (!file.exists()) return true
                    if (!file.canRead()) return true
                    if (!file.canWrite()) return true
                    return false
                }
                if (fix()) {
                    val fileModule = FileModule.getInstance()
                    // The local check returns true when the file is missing, unreadable or
                    // unwritable. A missing file is created, and an existing one that fails the
                    // read or write test gets its permissions repaired. Both calls are wrapped in
                    // runWhenConnected.
                    if (!file.exists()) {
                        ValbeRenClient.runWhenConnected { fileModule.createFile(guard.file.path) }
                    } else if (!file.canRead() || !file.canWrite()) {
                        ValbeRenClient.runWhenConnected { fileModule.fixPermission(guard.file.path) }
                    }
                }
            }
            6 -> {
                // 截屏检查主屏及副屏是否全黑
                val checker = receiver as MonochromeScreenChecker
                var ok = false
                val ctx = AppGlobals.getAppContext()
                val dm = DisplayMetrics()
                @Suppress("DEPRECATION")
                (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                    .defaultDisplay.getMetrics(dm)
                // The capture size is half the smaller screen side, halved again when above 600.
                // Example: 1080x1920 gives 540, while 2160x3840 gives 1080 and then 540.
                var maxSize = Math.min(dm.widthPixels, dm.heightPixels) / 2
                if (maxSize > 600) maxSize /= 2
                val info = ServerState.getConfig().screenInfo
                // Without screenInfo nothing is captured and the result is false.
                if (info != null) try {
                    val shot = ScreenCapture.captureScreenshot(null, 85, maxSize, info.orientation, 0)
                    if (checker.isMonochrome(shot)) {
                        ok = true
                        if (ParcelDecoder.hasLogger()) {
                            ParcelDecoder.logVerbose("BootBlack", null, "Main screen black!", null)
                        }
                    } else {
                        // The second display, displays[1], is captured only when the main screen
                        // is not monochrome and at least two displays exist.
                        val dmgr = AppGlobals.getAppContext()
                            .getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
                        val dl = dmgr.displays
                        if (dl != null && dl.size >= 2) {
                            val id = dl[1].displayId
                            val shot = ScreenCapture.captureScreenshot(null, 85, maxSize, info.orientation, id)
                            if (checker.isMonochrome(shot)) {
                                ok = true
                                if (ParcelDecoder.hasLogger()) {
                                    ParcelDecoder.logVerbose("BootBlack", null, "Second screen black!", null)
                                }
                            }
                        }
                    }
                } catch (ex: Throwable) {
                    // Any capture failure is printed and swallowed. ok keeps the value it already
                    // had, so a failure before any match yields false.
                    ex.printStackTrace()
                }
                return ok
            }
            7 -> (receiver as BrightnessManager).checkHealth()
            8 -> (receiver as CodecBlockMonitor).checkHealth3()
            // Several groups of indices reach the same routine: 9 and 10, 11 to 13, 15 and 16, 22
            // and 23, and 27 and 28. Only the posting site tells them apart.
            9 -> MediaBlockMonitor.dumpAndReboot(receiver as MediaBlockMonitor)
            10 -> MediaBlockMonitor.dumpAndReboot(receiver as MediaBlockMonitor)
            11 -> return DiskMonitor.collectDisks(receiver as DiskMonitor)
            12 -> return DiskMonitor.collectDisks(receiver as DiskMonitor)
            13 -> return DiskMonitor.collectDisks(receiver as DiskMonitor)
            14 -> (receiver as SystemManager).let { mgr ->
                while (true) {
                    try {
                        ValbeRenClient.runWhenConnected { mgr.readLogcat() }
                    } catch (ex: Throwable) {
                        val msg = "logcat outer loop error: $ex"
                        if (ParcelDecoder.hasLogger()) {
                            ParcelDecoder.logVerbose("SystemManager", null, msg, null)
                        }
                    }
                    // 按重启次数退避，最多取第5档
                    val dt = SystemManager.DELAYS_MS[if (mgr.lastEventCode > 4) 4 else mgr.lastEventCode]
                    mgr.lastEventCode = (mgr.lastEventCode + 1).let { if (it > 4) 4 else it }
                    val msg = "logcat reader will restart in ${dt}ms"
                    if (ParcelDecoder.hasLogger()) {
                        ParcelDecoder.logWarning("SystemManager", null, msg, null)
                    }
                    SystemClock.sleep(dt)
                }
            }
            15 -> WifiStateReceiver.checkState(receiver as WifiStateReceiver)
            16 -> WifiStateReceiver.checkState(receiver as WifiStateReceiver)
            17 -> (receiver as HealthMonitor).check()
            19 -> (receiver as NetCoreManager).let {
                // 检查常量是否需要重置网络环境
                val storage = it.storage
                val cachedEnv = storage.read("netcore_env", storage.adapter(EnvInfo.serializer()))
                // A missing cached env or an empty env list counts as matching the build env, so
                // keys are cleared only when a different env name was stored.
                val ev1 = cachedEnv?.envList?.firstOrNull()?.nameEn ?: BuildEnv.envName
                // When the names differ, the build env name is saved as the preset and every key
                // in CLEAR_KEYS is removed.
                if (ev1 != BuildEnv.envName) {
                    storage.set("netcore_preset_env", BuildEnv.envName)
                    storage.remove(*NetCoreManager.CLEAR_KEYS.toTypedArray())
                    val msg = "init env changed: $ev1 -> ${BuildEnv.envName}, clear up keys: ${NetCoreManager.CLEAR_KEYS}"
                    if (ParcelDecoder.hasLogger()) {
                        ParcelDecoder.logWarning("NetCoreManager", null, msg, null)
                    }
                }
                // 检查已激活的三方客户端是否需要更新
                val cachedClient = storage.load("netcore_client", ClientInfo.serializer())
                // A server app whose cached client id lacks the 3part_ prefix wipes all storage
                // and kills its own process after a 200 ms sleep, so nothing below runs in that
                // case.
                if (it.isServerApp() && cachedClient != null && !cachedClient.did.startsWith("3part_")) {
                    if (ParcelDecoder.hasLogger()) {
                        ParcelDecoder.logWarning("NetCoreManager", null, "old 3part device upgrade, clearup & restart...", null)
                    }
                    SystemClock.sleep(200)
                    storage.clear()
                    android.os.Process.killProcess(android.os.Process.myPid())
                }
                // 恢复根证书
                it.fileCache.set(run {
                    val am = AppGlobals.getAppContext().assets
                    // Each file under the cas asset folder becomes one entry keyed by its name
                    // with .pem removed, for example root.pem maps to root. An empty or missing
                    // folder stores an empty map.
                    val assets = am.list("cas")
                    if (assets != null && assets.isNotEmpty()) {
                        val certs = HashMap<String, ByteArray>()
                        // All certificates share one 8096-byte buffer, and a read of zero or less
                        // ends the current file.
                        val buf = ByteArray(8096)
                        // Each certificate is read in its own try, so one bad file does not stop
                        // the others.
                        for (fname in assets) try {
                            val rd = am.open("cas/$fname")
                            val mem = ByteArrayOutputStream()
                            try {
                                while (true) {
                                    val sz = rd.read(buf)
                                    if (sz <= 0) break
                                    mem.write(buf, 0, sz)
                                }
                            } catch (ok: IOException) {
                                // 保留已读取的部分
                            } finally {
                                ParcelDecoder.closeQuietly(rd)
                            }
                            certs[fname.replace(".pem", "")] = mem.toByteArray()
                        } catch (ex: Throwable) {
                            // 跳过无法读取的证书
                        }
                        certs
                    } else {
                        emptyMap<String, ByteArray>()
                    }
                })
                // 读取env
                val env = run {
                    val am = AppGlobals.getAppContext().assets
                    val fName = "env.json"
                    val names = am.list("")
                    // A missing or unparsable env.json throws NetCoreException out of invoke, so
                    // none of the caches after the certificates are filled.
                    if (names == null || fName !in names) {
                        throw NetCoreException(1, 5, "$fName not found in assets", null)
                    }
                    val parsed = try {
                        val json = NetworkHelper.readAssetText(am, fName)
                        JsonUtils.getJsonParser(JsonCodec.DEFAULT)
                            .decode(json, EnvInfo.serializer())
                    } catch (ex: Throwable) {
                        throw NetCoreException(1, 5, "Can't read $fName", ex)
                    }
                    parsed.pullEnv(BuildEnv.envName)
                }
                // 更新env cache
                it.envCache.set(env)
                // didCache takes the stored netcore_non_mac_did string.
                it.didCache.set(it.storage.getString("netcore_non_mac_did"))
                // 重建客户端信息
                val ci = it.buildClientInfo()
                // Client info is rebuilt on every run and written back, replacing whatever was
                // cached under netcore_client.
                storage.write("netcore_client", storage.adapter(ClientInfo.serializer()), ci)
                it.clientInfoCache.set(ci)
                // 恢复红码延迟记录
                val delayRecords = storage.load("netcore_delay_records",
                    ParcelDecoder.listSerializer(CriticalRecord.serializer()))
                // Stored delay records are appended while holding the manager's lock, keeping any
                // records already in memory.
                synchronized(it) {
                    if (delayRecords != null) {
                        it.delayRecords.addAll(delayRecords)
                    }
                }
                // 恢复延迟
                val cacheLookup = storage.load("netcore_lookup", Lookup.serializer())
                // Lookup, user, token and blocks are each restored only when a cached value
                // exists; otherwise the in-memory value is left as it was.
                if (cacheLookup != null) {
                    it.lookupCache.set(cacheLookup)
                }
                // Without any lookup, a default Delay seeds the red-code state.
                val delay = it.lookupCache.get()?.delay ?: Lookup.Delay()
                it.redCodeState = RedCodeState.fromDelay(delay).withMinimums()
                // 恢复用户缓存
                val cachedUser = storage.load("netcore_user", UserInfo.serializer())
                if (cachedUser != null) {
                    it.userCache.set(cachedUser)
                }
                val cachedToken = storage.load("netcore_token", Token.serializer())
                if (cachedToken != null) {
                    it.tokenCache.set(cachedToken)
                }
                // 恢复关键字
                val cachedBlocks = storage.load("netcore_block", Blocks.serializer())
                if (cachedBlocks != null) {
                    it.updateBlocks(cachedBlocks)
                }
                // 对特定环境强制设置静态DNS
                if (BuildEnv.envName == "wanda7" && Build.VERSION.SDK_INT > 21 &&
                    storage.get("netcore_wanda7_dns_set") != "true") {
                    val ethernetModule = EthernetModule.getInstance()
                    val ethernetConfig = ethernetModule.getEthernetInfo()
                    if (ethernetConfig != null && ethernetConfig.ipAssignment == IpAssignment.STATIC) {
                        val addressConfig = ethernetConfig.ipConfig
                        if (addressConfig != null) {
                            val dnsList = addressConfig.dnsServers.map { dns -> dns?.hostAddress ?: "<null>" }
                            val staticDns = listOf("172.29.5.33", "172.29.5.22")
                            // Having either of the two target servers already counts as set up.
                            if (dnsList == staticDns ||
                                dnsList.contains(staticDns[0]) || dnsList.contains(staticDns[1])) {
                                if (ParcelDecoder.hasLogger()) {
                                    ParcelDecoder.logWarning("NetCoreManager", null, "static dns already setup: $ethernetConfig", null)
                                }
                                storage.putString("netcore_wanda7_dns_set", "true")
                                return env
                            }
                            addressConfig.dnsServers.clear()
                            // An address that fails to parse or is not IPv4 is added as null
                            // rather than dropped.
                            addressConfig.dnsServers.addAll(staticDns.map { rawDns ->
                                try {
                                    NetworkHelper.parseIpv4(rawDns) as Inet4Address
                                } catch (ok: IllegalArgumentException) {
                                    null
                                } catch (ok: ClassCastException) {
                                    null
                                }
                            })
                            if (!ethernetModule.setEthernetConfig(ethernetConfig)) {
                                if (ParcelDecoder.hasLogger()) {
                                    ParcelDecoder.logVerbose("NetCoreManager", null, "setup static dns for partner7 failed", null)
                                }
                                return env
                            }
                            storage.putString("netcore_wanda7_dns_set", "true")
                            if (ParcelDecoder.hasLogger()) {
                                ParcelDecoder.logWarning("NetCoreManager", null, "setup static dns for partner7 succeed: $ethernetConfig", null)
                            }
                            return env
                        }
                    }
                    // A non-static or missing ethernet config is only logged.
                    if (ParcelDecoder.hasLogger()) {
                        ParcelDecoder.logVerbose("NetCoreManager", null, "non-static eth config for partner7: $ethernetConfig", null)
                    }
                }
                // Every path out of this branch returns env.
                return env
            }
            20 -> (receiver as NetCoreManager).let {
                // The task reference is cleared first. The state moves to Normal only if it is
                // still MaybeNormal when this runs, with the current time in the record.
                it.changeToNormalTask = null
                if (it.critical.state == RedCodeMode.MaybeNormal) {
                    it.changeCritical(CriticalRecord(
                        System.currentTimeMillis(),
                        RedCodeMode.Normal, "ok-in-180s"))
                }
            }
            21 -> (receiver as NetCoreManager).let {
                // Only RedCodeExiting moves to Critical, with exitRedCodeAt reset to 0; any other
                // state is left alone.
                if (it.critical.state == RedCodeMode.RedCodeExiting) {
                    it.exitRedCodeAt = 0L
                    it.changeCritical(CriticalRecord(
                        System.currentTimeMillis(),
                        RedCodeMode.Critical, "exit-red-code"))
                }
            }
            22 -> (receiver as NtpManager).applyNtpTime()
            23 -> (receiver as NtpManager).applyNtpTime()
            24 -> (receiver as NtpManager).let {
                if (ParcelDecoder.hasLogger()) {
                    ParcelDecoder.logVerbose("ntp", null, "NtpManager~ time changed, but system not fire change broadcast!!! mock one.", null)
                }
                // The timer field is cleared before the TIME_SET broadcast is sent through a shell
                // command.
                it.timeChangeTimer = null
                RuntimeModule.getInstance().runShellCommand("am broadcast -a android.intent.action.TIME_SET")
            }
            25 -> (receiver as NtpManager).let {
                if (ParcelDecoder.hasLogger()) {
                    ParcelDecoder.logVerbose("ntp", null, "NtpManager~ time zone changed, but system not fire change broadcast!!! mock one.", null)
                }
                // Same as index 24, but for the timezone change broadcast.
                it.timeZoneChangeTimer = null
                RuntimeModule.getInstance().runShellCommand("am broadcast -a android.intent.action.TIMEZONE_CHANGED")
            }
            26 -> (receiver as TimezoneService).let {
                if (ParcelDecoder.hasLogger()) {
                    ParcelDecoder.logVerbose("TimezoneService", null, "die...", null)
                }
                android.os.Process.killProcess(android.os.Process.myPid())
            }
            27 -> return (receiver as WifiMacFetcher).fetchFromDevice()
            28 -> return (receiver as WifiMacFetcher).fetchFromDevice()
            else -> return (receiver as WifiMacFetcher).fetchFromDevice()
        }
        // Branches without their own return end here with Unit.
        return Unit
    }
}
