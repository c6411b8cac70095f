/*
 * Carries out deferred work chosen by id against target, which each branch casts to the type it
 * needs; a target of the wrong type for its id throws ClassCastException. Several branches read
 * persisted entries from a manager's store, replace missing ones with defaults, and post a bound
 * callback to AppGlobals.mainLoop. They return that task, so the data reaches the manager on the
 * main loop rather than through the return value. Other branches open databases, derive an HTTP
 * client, force-stop packages, fetch and filter a remote list, or describe a ToggleState. Any id
 * without its own branch treats target as a ToggleState.
 */
package app.bridge

import java.util.concurrent.TimeUnit
import android.content.Intent
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import android.os.ConditionVariable
import app.core.EnableRecord as EthEnableRecord
import app.core.CallInfo as MagicApiInfo
import app.core.ValbeRenService as MagicApiManager
import app.core.OffRecord as ScreenOffRecord
import app.core.ScreenOnKeeper
import app.core.EthEnabler as T982EthEnabler
import app.core.ReportRecord as ThirdpartReportRecord
import app.core.ThirdpartReportManager as ThirdpartReporter
import ashy.earl.downloader.data.Resource
import ashy.earl.downloader.data.ResourceDb
import ashy.earl.downloader.data.ResourceDb_InnerDb_Impl
import com.dorsazo.server.monitor.ActivityUrgent
import com.dorsazo.server.report.ReportManager
import com.dorsazo.server.report.ReportManager_InnerDb_Impl
import app.runtime.AppGlobals
import dorsazo.client.DorsazoServerClient as NetworkConnector
import androidx.sqlite.SQLiteDriver
import app.downloader.tasks.DownloadManager as Downloader
import logcat.LogSession
import logcat.LogSessionCallback
import app.job.FunctionTask as NoArgTask
import app.job.FunctionArgTask as OneArgTask
import app.job.Arg3Task as ThreeArgTask
import monitor.BrightnessConfig
import monitor.BrightnessManager
import monitor.BrightnessRecord
import monitor.KillRecord
import monitor.SessionPersist
import monitor.SystemManager
import monitor.UrgentManager
import app.netcore.NetCore
import app.netcore2.WifiMacFetcher
import util.CreatorLookup as RequestBuilder
import app.pkg2.AppUtils as RuntimeInfo
import adb.ActivityManagerHolder as AppStopper
import app.onoff.OnOffResult as ToggleState
import app.binding.BoundFunction as TwoArgTask
import app.binding.ParcelDecoder as Utils
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.Callable

/** Runs the deferred work selected by [id] on [target]. */
class TaskRunner(@JvmField val id: Int, @JvmField val target: Any?) : () -> Any? {

    override fun invoke(): Any? {
        return when (id) {
            // Opens an in-memory database through the supplied driver, so nothing is written to
            // disk.
            1 -> (target as SQLiteDriver).open(":memory:")
            3 -> target
            6 -> {
                val manager = target as MagicApiManager
                val serializer = Utils.listSerializer(MagicApiInfo.serializer())
                val list = manager.store.read("magic_api_history", serializer) as List<MagicApiInfo>?
                val loop = AppGlobals.mainLoop
                // A missing history entry becomes an empty list, so gotApiInfos never receives
                // null.
                val task = OneArgTask(manager::gotApiInfos, list ?: emptyList<MagicApiInfo>())
                loop.post(task)
                task
            }
            11 -> {
                val context = AppGlobals.context
                (target as NetworkConnector).connectToNetworkIfNeeded(context)
                Unit
            }
            13 -> {
                val session = target as LogSession
                val collector = session.collector
                val callback = LogSessionCallback(0, session)
                // The main-thread check runs before the collector's listener list is changed.
                RuntimeInfo.checkMainThread()
                collector.listeners.add(callback)
                Unit
            }
            14 -> {
                (target as Runnable).run()
                Unit
            }
            15 -> (target as Callable<*>).call()
            20 -> {
                val config = (target as Downloader).mConfig
                // Each call builds a new ResourceDb named by the downloader's configured dbName.
                ResourceDb(config.dbName)
            }
            21 -> {
                val base = NetCore.get().getHttpClient(30000L)
                val builder = base.newBuilder()
                // Clearing the copied interceptor list affects only the derived client. The base
                // client from getHttpClient(30000L) keeps its own interceptors.
                builder.interceptors().clear()
                // All three timeouts are set to 20 seconds on the derived client, overriding
                // whatever the base client used.
                builder.connectTimeout(20000L, TimeUnit.MILLISECONDS)
                builder.readTimeout(20000L, TimeUnit.MILLISECONDS)
                builder.writeTimeout(20000L, TimeUnit.MILLISECONDS)
                builder.build()
            }
            23 -> {
                val manager = target as BrightnessManager
                val serializer = BrightnessConfig.serializer()
                val store = manager.store
                val config = store.read("brightness_config", serializer) as BrightnessConfig?
                val current = config ?: BrightnessConfig.DEFAULT
                val history = store.read(
                    "brightness_history",
                    Utils.listSerializer(BrightnessRecord.serializer())
                ) as List<BrightnessRecord>?
                val record = store.read("brightness_other_change", BrightnessRecord.serializer()) as BrightnessRecord?
                val loop = AppGlobals.mainLoop
                val task = ThreeArgTask(manager::didInit, current, history ?: emptyList<BrightnessRecord>(), record)
                loop.post(task)
                task
            }
            24 -> {
                val manager = target as SystemManager
                val serializer = Utils.listSerializer(KillRecord.serializer())
                val store = manager.store
                val list = store.read("system_kill_history", serializer) as List<KillRecord>?
                val history = list ?: emptyList()
                // Missing kill history becomes an empty list and missing sessions become
                // SessionPersist.DEFAULT, so didReadData always gets two non-null values.
                val sessions = store.read("system_app_sessions", SessionPersist.serializer()) as SessionPersist?
                val persist = sessions ?: SessionPersist.DEFAULT
                val loop = AppGlobals.mainLoop
                val task = TwoArgTask(manager::didReadData, history, persist, 1)
                loop.post(task)
                task
            }
            25 -> {
                val stopper = AppStopper.get()
                val manager = target as UrgentManager
                // Each listed package is force-stopped in turn, and the count in the log message
                // comes from the same list.
                for (pkg in manager.packages) {
                    stopper.forceStop(Utils.appContext(), pkg)
                }
                val msg = "force stop ${manager.packages.size} apps"
                if (Utils.isLogEnabled()) {
                    Utils.logDebug("UrgentManager", null, msg, null)
                }
                if (Utils.isLogEnabled()) {
                    Utils.logDebug("UrgentManager", null, "start ActivityUrgent by start...", null)
                }
                val context = AppGlobals.context
                val intent = Intent(context, ActivityUrgent::class.java)
                intent.flags = 268435456
                // A failure to start the activity is swallowed, so the branch still returns Unit
                // after the packages are stopped.
                try {
                    AppGlobals.context.startActivity(intent)
                } catch (e: Throwable) {
                }
                Unit
            }
            // Downloads the allowed MAC list and reports whether it contains "mock".
            27 -> {
                val fetcher = target as WifiMacFetcher
                // Cleared before the request, so if the fetch fails the fetcher is left with a
                // null list rather than a stale one.
                fetcher.allowList = null
                val list = try {
                    val builder = RequestBuilder(2)
                    builder.url("https://allowlist.example/x86_eth_mac_allow_list")
                    builder.get()
                    val request = builder.build()
                    val body = NetCore.get().getHttpClient(30000L).newCall(request).execute().body
                    // A missing body is treated as empty bytes. The empty text splits to a single
                    // empty line, which the length filter drops, so the result is false.
                    val bytes = body?.bytes() ?: ByteArray(0)
                    val content = String(bytes, Charsets.UTF_8)
                    val msg = "checkNetwork got server allow list:\n" + content
                    if (Utils.isLogEnabled()) {
                        Utils.logDebug("WifiMacFetcher", null, msg, null)
                    }
                    val lines = content.split("\n")
                    val allowList = ArrayList<String>()
                    for (line in lines) {
                        // A line is kept only if it has no "//" or "#" prefix and is exactly 8
                        // characters long. For example, "00112233" is kept, while "#0011223" and
                        // "0011223" are dropped.
                        if (!line.startsWith("//") && !line.startsWith("#") && line.length == 8) {
                            allowList.add(line)
                        }
                    }
                    fetcher.allowList = allowList
                    allowList
                } catch (e: Throwable) {
                    val msg = "checkNetwork error: $e"
                    if (Utils.isLogEnabled()) {
                        Utils.logError("WifiMacFetcher", e, msg, null)
                    }
                    // This returns false from invoke itself, skipping the check below.
                    return false
                }
                var mock = false
                for (item in list) {
                    // The comparison ignores case and stops at the first match, so "MOCK" also
                    // sets the result to true.
                    if ("mock".equals(item, ignoreCase = true)) {
                        mock = true
                        break
                    }
                }
                mock
            }
            else -> {
                val state = target as ToggleState
                // A null enabled value means no explicit setting and prints as "Default".
                val load = when (state.enabled) {
                    null -> "Default"
                    true -> "ON"
                    false -> "OFF"
                }
                // Calendar.getInstance uses the device's default time zone, so the same millis can
                // print different times on different devices.
                val instance = Calendar.getInstance()
                val time = state.changeTimeMillis
                // A negative changeTimeMillis prints "unknown" instead of a date.
                val createTime = if (time < 0L) {
                    "unknown"
                } else {
                    instance.timeInMillis = time
                    // The month is one lower than usual in Calendar, so 1 is added to match the
                    // year/month/day-hour:minute:second pattern. For example, enabled false,
                    // reason r, detail d and time -1 give "{OFF, info:r/d, nextCheck:unknown}".
                    String.format(
                        Locale.CHINA, "%04d/%02d/%02d-%02d:%02d:%02d",
                        instance.get(1), instance.get(2) + 1, instance.get(5),
                        instance.get(11), instance.get(12), instance.get(13)
                    )
                }
                "{$load, info:${state.reason}/${state.detail}, nextCheck:$createTime}"
            }
        }
    }
}
