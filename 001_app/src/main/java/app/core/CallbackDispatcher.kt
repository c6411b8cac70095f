package app.core

import android.os.ConditionVariable
import android.os.SystemClock
import app.dispatch.DispatchManager
import app.dispatch.DispatchConfigStore as DispatchVersionStore
import app.im.ImManager
import app.job.FunctionTask
import app.job.TaskScope
import app.netcore.NetCore
import app.netcore.NetCoreException
import app.netcore2.NetCoreManager
import nfc.NfcModule
import app.recovery.MethodRef
import app.runtime.AppGlobals
import app.screen3.ScreenEditScheduler
import app.screen3.ScreenStateManager
import app.netcore.JsonParser
import app.pkg3.PackageReporter
import app.util4.ByteUtils
import app.binding.ParcelDecoder
import com.dorsazo.data.DispatchVersion
import com.dorsazo.data.LoginInfo
import com.dorsazo.data.ReportInfo
import com.dorsazo.server.report.OssStsToken
import com.dorsazo.server.report.OssUploader
import com.dorsazo.server.report.ReportManager
import com.dorsazo.server.report.ReportFieldParser as ReportParser
import com.dorsazo.server.report.Uptime as UptimeRecord
import com.dorsazo.server.report.UptimeReporter
import kotlin.jvm.internal.Ref
import kotlinx.serialization.KSerializer
import okhttp3.Call
import okhttp3.EventListener
import org.jivesoftware.smack.PacketListener
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.Packet
import org.jivesoftware.smackx.ping.packet.Ping
import org.jivesoftware.smackx.ping.packet.Pong

/**
 * Which callback role is live depends on kind, and target must be the type that role casts it to.
 * Any other type throws ClassCastException at the cast.
 */
class CallbackDispatcher(val kind: Int, val target: Any) :
    app.callback.ResultCallback, JsonParser, PacketListener, EventListener.Factory {

    /**
     * The callback gets its arguments reordered: i1, then info, then i2.
     */
    fun onResult2(i1: Int, i2: Int, info: String) {
        @Suppress("UNCHECKED_CAST")
        val callback = target as (Int, String, Int) -> Unit
        callback(i1, info, i2)
    }

    /**
     * Reuses the stored token while its expireTime, in epoch seconds, is still ahead. Otherwise it
     * requests a new one with a 3600 s lifetime.
     */
    fun refreshAliOssToken(): Any {
        val uploader = target as OssUploader
        val store = uploader.store
        val oldToken = store.get("alioss_token", store.codec(OssStsToken.serializer())) as OssStsToken?
        val now = (System.currentTimeMillis() / 1000).toInt()
        // A cached token that has not expired yet is reused
        if (oldToken != null && oldToken.expireTime > now) {
            val message = "AliOss~ Got token:$oldToken"
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logWarning("netcore", null, message, null)
            }
            return oldToken
        }
        // A null response fails here with NullPointerException, so a token is always returned or
        // an exception thrown.
        val token = uploader.api.getApi(
            "/file/api/v2/json", "refresh_ali_sts", "{\"expire_tm\":\"3600\"}",
            ReportParser(0), app.netcore.ErrorHandler.cache
        )!! as OssStsToken
        // Only a token that differs from the stored one is written back.
        if (token != oldToken) {
            val message = "AliOss~ Got token:$token, old token invalid"
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logWarning("netcore", null, message, null)
            }
            val serializer: KSerializer<OssStsToken> = OssStsToken.serializer()
            val tokenStore = uploader.store
            val codec = tokenStore.codec(serializer)
            // The store writes synchronously on the calling thread.
            tokenStore.put("alioss_token", codec, token)
            return token
        }
        val message = "AliOss~ Got token:$token"
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logWarning("netcore", null, message, null)
        }
        return token
    }

    override fun create(call: Call): EventListener {
        return target as EventListener
    }

    /**
     * value and throwable are read according to kind. Any kind not listed below, including 4, 7 and 9, goes
     * to the ScreenEditScheduler branch.
     */
    override fun onResult(value: Any?, throwable: Throwable?) {
        when (kind) {
            0 -> {
                val err = throwable as NetCoreException?
                val self = target as ScreenRecordTask
                if (err != null) {
                    err.printStackTrace()
                    self.host.task = null
                    val file = self.screenRecordFile
                    if (file != null) {
                        // The recording file is deleted after the upload on both paths, so it
                        // never outlives one attempt.
                        file.delete()
                        self.screenRecordFile = null
                    }
                } else {
                    val host = self.host
                    host.task = null
                    val file = self.screenRecordFile
                    if (file != null) {
                        file.delete()
                        self.screenRecordFile = null
                    }
                    self.finishWithDetails("ok", "")
                }
            }
            1 -> {
                val err = throwable as NetCoreException?
                val self = target as ScreenshotTask
                if (err != null) {
                    err.printStackTrace()
                    self.fail("upload-error")
                } else {
                    self.succeed("succeed")
                }
                // exit runs after either outcome.
                self.exit()
            }
            2 -> {
                // The trust env check (TrustEnvChecker): the trusted host, or an error.
                (target as TrustEnvManager).onChecked(value as String?, throwable)
            }
            3 -> {
                val v = value as DispatchVersion?
                val err = throwable as NetCoreException?
                val self = target as DispatchManager
                self.checkTask = null
                val id = self.managerId
                if (err != null) {
                    val message = "DispatchManager[$id]~ didCheckDisk error[$id]"
                    if (ParcelDecoder.hasLogger()) {
                        ParcelDecoder.logError("dispatch", err, message, null)
                    }
                    // An errorSince of -1 means no error streak. The first error starts the streak
                    // and schedules invalid() 15 minutes (900000 ms) later. Repeated errors keep
                    // that first timer.
                    if (self.errorSince == -1L) {
                        self.errorSince = SystemClock.uptimeMillis()
                        self.invalidTask?.cancel()
                        val scope = AppGlobals.getMainScope()
                        val task = FunctionTask(MethodRef(0, self, DispatchManager::class.java, "invalid", "invalid()V", 0, 22))
                        scope.postDelayed(task, 900000L)
                        self.invalidTask = task
                    }
                    self.check("api-error-$err", false)
                } else {
                    // A success ends the streak and cancels the pending invalid().
                    self.errorSince = -1L
                    self.invalidTask?.cancel()
                    self.invalidTask = null
                    DispatchVersionStore.get().update(id, v!!)
                    self.check("recheck", false)
                }
            }
            6 -> {
                @Suppress("UNCHECKED_CAST")
                val v = value as List<UptimeRecord>?
                val err = throwable as NetCoreException?
                val self = target as UptimeReporter
                self.uploadJob = null
                if (err != null) {
                    err.printStackTrace()
                } else {
                    val message = "UptimeReport~ didReport: $v"
                    if (ParcelDecoder.hasLogger()) {
                        ParcelDecoder.logWarning("report", null, message, null)
                    }
                    val history = self.powerUptimes
                    // Only the records this report carried are dropped. The rest stay in history,
                    // are persisted and go out with the next scheduled report.
                    history.removeAll(v!!)
                    val serializer = ParcelDecoder.listSerializer(UptimeRecord.serializer())
                    val store = self.scope
                    store.put("report_uptime_history", store.codec(serializer), history)
                    self.recordUptime()
                }
            }
            8 -> {
                val v = value as LoginInfo?
                val err = throwable as NetCoreException?
                (target as ImManager).onLoginInfo(v, err)
            }
            10 -> {
                val err = throwable as NetCoreException?
                val self = target as NetCoreManager
                self.fetchJob = null
                if (err == null) {
                    if (ParcelDecoder.hasLogger()) {
                        ParcelDecoder.logDebug("netcore", "NetCoreManager~ didFetch")
                    }
                    // A refresh requested while the fetch was running is carried out now.
                    if (self.refetchPending) {
                        self.refetch(false)
                    }
                }
            }
            11 -> {
                target as NfcModule
            }
            13 -> {
                val v = value as ReportInfo?
                val err = throwable as NetCoreException?
                val self = target as PackageReporter
                self.pendingJob = null
                if (err == null) {
                    val pending = self.pendingReports
                    val key = v!!.pkg
                    // The pending entry is removed only if it equals the info just reported. A
                    // different report queued for the same package in the meantime stays pending.
                    val matched = pending[key] == v
                    val store = self.store
                    if (matched) {
                        pending.remove(key)
                        val list = ArrayList<ReportInfo>(pending.size)
                        for (entry in pending.entries) {
                            list.add(entry.value)
                        }
                        store.put("pkg_pending_report", store.codec(ParcelDecoder.listSerializer(ReportInfo.serializer())), list)
                    }
                    // The last-report map is updated and persisted on every success, whether or
                    // not a pending entry matched.
                    val last = self.lastReports
                    last[key] = v
                    val list = ArrayList<ReportInfo>(last.size)
                    for (entry in last.entries) {
                        list.add(entry.value)
                    }
                    store.put("pkg_last_report", store.codec(ParcelDecoder.listSerializer(ReportInfo.serializer())), list)
                }
                // The recheck runs after errors too.
                self.scheduleReport("recheck-after-request", false)
            }
            14 -> {
                val v = value as String?
                val err = throwable as NetCoreException?
                val self = target as ScreenStateManager
                self.bindCodeJob = null
                if (err == null) {
                    // The bind code is asked for again 15 minutes (900000 ms) out while the screen
                    // stays unbound (onInfoChanged cancels it once bound).
                    AppGlobals.getMainScope().postDelayed(FunctionTask {
                        self.pendingBind = true
                        self.requestBind()
                    }, 900000L)
                    if (v != null) {
                        // The code is published as persist.sys.inst_code.
                        self.updateSystemProps(v)
                    }
                }
            }
            else -> {
                val err = throwable as NetCoreException?
                val m = target as ScreenEditScheduler
                if (err != null) {
                    if (ParcelDecoder.hasLogger()) {
                        ParcelDecoder.logVerbose("report", err, "ScreenInfoReporter~ Edit screen failed!", null)
                    }
                } else {
                    // The app-info report is sent once while enabled, then disabled. scheduleEdit
                    // still runs on every success.
                    if (m.enabled) {
                        // The screen apps are compared with the server's list and reported if they differ.
                        app.pkg3.PkgManager.getInstance().mReporter.reportScreenAppsIfNeeded("app-info-report")
                        m.enabled = false
                    }
                    m.scheduleEdit()
                }
            }
        }
    }

    /**
     * Answers a ping with a pong that swaps from and to and keeps the packet ID so the sender can
     * match it. Send failures are swallowed.
     */
    override fun processPacket(packet: Packet) {
        val conn = target as Ref.ObjectRef<*>
        val ping = packet as Ping
        val message = "ImManager~ ping by ${ping.from}[${ping.packetID}]"
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logWarning("im", null, message, null)
        }
        try {
            // The connection is read from the shared reference at ping time, not when this
            // listener was created.
            val c = conn.element as XMPPConnection
            val pong = Pong()
            pong.type = IQ.Type.RESULT
            pong.from = ping.to
            pong.to = ping.from
            pong.packetID = ping.packetID
            c.sendPacket(pong)
        } catch (e: Throwable) {
            // ignore
        }
    }

    override fun parse(json: String): Any {
        return target as ArrayList<*>
    }
}
