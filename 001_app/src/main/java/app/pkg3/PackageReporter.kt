/*
 * Tracks package download and install states and reports them to the server, and checks the
 * locally installed apps against the app list the server holds for this screen. At init the screen
 * string is parsed on the database scope into serverInfos, keyed by package.
 * reportScreenAppsIfNeeded compares local apps with serverInfos; when any entry on either side is
 * left unmatched, it copies the local apps into the screen-edit scheduler and restarts the disk
 * check. State changes come in through reportPackageEvent or reportUpdateState and are kept per
 * package in pendingReports and lastReports, both saved to the key-value store. scheduleReport
 * sends one pending report at a time, at most once every 30 seconds unless forced, and starts
 * nothing while pendingJob is set.
 */
package app.pkg3

import sorting.ActionBuilder
import app.binding.BoundFunction
import app.binding.ParcelDecoder
import app.callback.PolicyTask
import app.core.CallbackDispatcher
import app.core.ServerState
import app.data.AppInfo
import app.data.UpdateTask
import app.job.FunctionArgTask
import app.job.FunctionTask
import app.netcore.EngineBase
import app.netcore2.NetCoreManager
import app.request.RequestOptions
import app.runtime.AppGlobals
import app.runtime.BaseModule
import app.screen2.ScreenEventDispatcher
import app.screen3.ScreenEditScheduler
import app.screen3.ScreenManager
import app.runtime.ThreadChecks as ThreadGuard
import app.util4.ByteUtils
import android.os.Build
import android.os.SystemClock
import com.dorsazo.data.ReportInfo
import com.umeng.analytics.MobclickAgent
import kotlinx.serialization.builtins.ListSerializer
import monitor.DiskMonitor
import monitor.SystemApiImpl
import org.json.JSONObject

class PackageReporter : BaseModule() {
    val store = ActionBuilder.keyValueStore()
    private val screens = ScreenManager.instance
    private val appInfos = SystemApiImpl.getHolderValue()

    /** The package module, whose installed apps are compared with the server's. */
    val packageTracker: PkgManager
        get() = appInfos
    private val clientProvider = ParcelDecoder.getStorageRegistry()

    /**
     * Server-side app infos keyed by package, replaced as a whole from the parsed screen string;
     * starts empty, so nothing is known from the server until init has run.
     */
    var serverInfos: Map<String, AppInfo> = emptyMap()
    /**
     * Uptime in milliseconds when the last report was sent; starts at -1 before any report.
     */
    private var lastReportTime = -1L
    /**
     * Latest unsent report per package, so a newer state replaces an older one. Once initialized,
     * every change is also written to the "pkg_pending_report" key.
     */
    internal val pendingReports = HashMap<String, ReportInfo>()
    /**
     * Last install-success report recorded per package, saved under "pkg_last_report";
     * scheduleReport drops pending entries equal to it.
     */
    internal val lastReports = HashMap<String, ReportInfo>()
    /**
     * Report request in flight; while non-null, scheduleReport returns without starting another.
     */
    var pendingJob: PolicyTask? = null
    /**
     * Throttled retry posted by scheduleReport; it is cancelled and cleared when a report actually
     * starts.
     */
    var delayedReport: BoundFunction? = null

    private val scanAction = (Schedule(1, this))
    private val eventDispatcher = ScreenEventDispatcher(7, this)

    override fun init() {
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logWarning("package", null, "PkgReporter~ init...", null)
        }
        // The parse runs on the database scope. The !! makes init throw if the screen string is
        // null.
        AppGlobals.dbScope.post(FunctionArgTask(::readInitInfo, screens.screenString!!))
    }

    /** The screen's apps as the server knows them, by package. */
    var screenApps: Map<String, AppInfo>
        get() = serverInfos
        set(value) {
            serverInfos = value
        }

    fun refresh(reason: String) = reportScreenAppsIfNeeded(reason)

    fun requestReport(reason: String, force: Boolean) = scheduleReport(reason, force)

    /** Re-reports the screen apps when the package module's apps change. */
    val packageListener = CallbackBroadcaster(1, this)

    val screenSource
        get() = screens

    val screenListener
        get() = eventDispatcher

    fun report(pkg: String, from: String, to: String, state: Int, extra: String) =
        reportUpdateState(pkg, from, to, state, extra)

    /** The screen info changed: compare the apps again. */
    fun checkScreenAppInfos() {
        // Posted to the main loop because reportScreenAppsIfNeeded checks its calling thread.
        AppGlobals.mainLoop.post(FunctionArgTask(::reportScreenAppsIfNeeded, "screen-info-change"))
    }

    private fun readInitInfo(info: String) {
        serverInfos = parseAppList(info).associateBy { it.pkg }
    }

    /**
     * Returns at once without screen info. Each local entry is paired with the server entry of the
     * same package; entries that agree go into matched, and server entries with no local
     * counterpart are judged on their own.
     */
    fun reportScreenAppsIfNeeded(reason: String) {
        if (screens.screenInfo == null) {
            return
        }
        ThreadGuard.checkThread()
        val allApps: Map<String, AppInfo> = appInfos.apps
        // Outside the server package only this app's own entry is compared; getValue throws if
        // that package is absent from the package module's apps.
        val localInfos: Map<String, AppInfo> = if (AppGlobals.packageName != "com.dorsazo.server") {
            mapOf(AppGlobals.packageName to allApps.getValue(AppGlobals.packageName))
        } else {
            allApps
        }
        val remote = serverInfos
        val matched = HashSet<String>()
        // A copy, so removals leave serverInfos untouched; after the loop it holds only server
        // entries with no local counterpart.
        val remaining = HashMap<String, AppInfo>(remote)
        for (entry in localInfos) {
            val state = entry.value.state
            val version = entry.value.version
            val server = remaining.remove(entry.key)
            // A local app that is not installed (state 2) matches when the server has no entry for
            // it or also says not installed.
            if (state == 2 && (server == null || server.state == 2)) {
                matched.add(entry.key)
            }
            // An installing or installed app (3 or 4) matches only when the server says installed
            // with the same version; local 4 with "1.2" against server 4 with "1.3" stays
            // unmatched and triggers a report.
            if ((state == 4 || state == 3) && (server != null && (server.state == 4) && (version == server.version))) {
                matched.add(entry.key)
            }
        }
        for (entry in remaining) {
            val server = entry.value
            // A server-only entry counts as matched when its package is empty or the server says
            // not installed.
            if ((entry.key !in matched) && ((server.pkg.isEmpty()) || server.state == 2)) {
                matched.add(entry.key)
            }
        }
        // A report is made when any local or server entry is left unmatched.
        if (localInfos.keys.any { it !in matched } || serverInfos.keys.any { it !in matched }) {
            val message = "PkgReporter~ reportScreenAppIfNeed by " + reason + ", " + localInfos.size + " app infos."
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logWarning("package", null, message, null)
            }
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logVerbose("report", null, "PkgReporter -----------Local infos-----------", null)
            }
            for (localInfo in localInfos) {
                if (localInfo.key !in matched) {
                    val line = localInfo.key + " -> " + localInfo.value
                    if (ParcelDecoder.hasLogger()) {
                        ParcelDecoder.logVerbose("report", null, line, null)
                    }
                }
            }
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logVerbose("report", null, "PkgReporter -----------Server infos-----------", null)
            }
            for (serverInfo in serverInfos) {
                if (serverInfo.key !in matched) {
                    val line = serverInfo.key + " -> " + serverInfo.value
                    if (ParcelDecoder.hasLogger()) {
                        ParcelDecoder.logVerbose("report", null, line, null)
                    }
                }
            }
            val scheduler = ScreenEditScheduler.lazySupplier.value
            val screenApps = scheduler.screenApps
            // The scheduler's copy is replaced, flagged for upload and saved only when it differs
            // from the local apps.
            if (screenApps != localInfos) {
                screenApps.clear()
                screenApps.putAll(localInfos)
                scheduler.pendingUpload = true
                scheduler.changed = true
                scheduler.scheduleSave()
            }
            val monitor = DiskMonitor.instance
            // Any earlier disk check is cancelled so that only this one (checkDisk, then
            // didCheckDisk) stays queued.
            monitor.checkTask?.cancel()
            val task = FunctionTask(monitor::checkDisk).then(monitor::didCheckDisk)
            monitor.loop.post(task)
            monitor.checkTask = task
        }
    }

    /**
     * Before init the report is only held in memory. After that, a report equal to the pending one
     * (by ReportInfo equality) is ignored; otherwise it becomes the pending report and a send is
     * scheduled.
     */
    fun reportUpdateState(pkg: String, from: String, to: String, state: Int, extra: String) {
        val info = ReportInfo(pkg, from, to, state, extra)
        if (!isInited()) {
            pendingReports[pkg] = info
            return
        }
        val reported = pendingReports[pkg]
        if (reported != info) {
            val last = lastReports[pkg]
            val message = "PkgReporter~reportUpdateState, new:" + info + ", report:" + reported
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logVerbose("package", null, message, null)
            }
            val kv = store
            // An install success with no installing state (3) seen in the pending or last report
            // is recorded as the last report and removed from pending without being sent; for
            // example pending state 1 followed by state 4 ends here.
            if (state == 4 && (reported?.state != 3 && last?.state != 3)) {
                pendingReports.remove(pkg)
                kv.put("pkg_pending_report", kv.codecOf(ListSerializer(ReportInfo.serializer())), pendingReports.values.toList())
                lastReports[pkg] = info
                kv.put("pkg_last_report", kv.codecOf(ListSerializer(ReportInfo.serializer())), lastReports.values.toList())
                return
            }
            pendingReports[pkg] = info
            kv.put("pkg_pending_report", kv.codecOf(ListSerializer(ReportInfo.serializer())), pendingReports.values.toList())
            // The label is used only in the reason text passed to scheduleReport.
            val substate: String = when(state) {
                0 -> "downloading"
                1 -> "download_succeed"
                2 -> "download_fail"
                3 -> "installing"
                4 -> "install_success"
                5 -> "install_fail"
                6 -> "install_wait"
                else -> "unknow-" + state
            }
            // Only the installing state of a package other than "rom" forces a send past the
            // 30-second throttle.
            scheduleReport("state-update-$pkg-$substate-$extra", state == 3 && pkg != "rom")
            // A successful "rom" install with a non-empty target sends an analytics event when the
            // reporter is enabled; the type is "full" when from is empty, otherwise "diff".
            if (info.state == 4 && info.pkg == "rom") {
                val type = if (info.from.isEmpty()) {
                    "full"
                } else {
                    "diff"
                }
                if (info.to.isNotEmpty()) {
                    val reporter = ParcelDecoder.getUmengReporter()
                    if (reporter.enabled) {
                        val umengLog = "Umeng~ reportInstallRom, pkg: " + AppGlobals.packageName +
                                ", from:server, type:" + type
                        if (ParcelDecoder.hasLogger()) {
                            ParcelDecoder.logDebug("report", umengLog)
                        }
                        val map = mapOf(
                            "from" to "server",
                            "type" to type,
                            "model" to Build.MODEL,
                            "rom_version" to Build.VERSION.INCREMENTAL,
                            "server_version" to app.core.ServerInfo.version
                        )
                        MobclickAgent.onEvent(reporter.context, "sys_rom_update", map)
                    }
                }
            }
        }
    }

    /**
     * Maps task status to report state: 1 and 2 to 0 (downloading), 3 to 2, 4 and 5 to 1, 6 to 3,
     * 7 to 5, 8 to 4, 9 to 6. Any other status returns without reporting.
     */
    fun reportPackageEvent(task: UpdateTask, extra: String) {
        val state = when (task.status) {
            1 -> 0
            2 -> 0
            3 -> 2
            4 -> 1
            5 -> 1
            6 -> 3
            7 -> 5
            8 -> 4
            9 -> 6
            else -> return
        }
        val to = task.to
        reportUpdateState(task.pkg, task.from, to, state, extra)
    }

    fun scheduleReport(reason: String, force: Boolean) {
        // Nothing is sent when there are no pending reports or a request is already in flight.
        if (pendingReports.isEmpty() || pendingJob != null) {
            return
        }
        val currentTime = SystemClock.uptimeMillis()
        // Reports are sent at most once every 30 seconds unless forced.
        if (currentTime - lastReportTime < 30000 && !force) {
            // The retry runs after the rest of the 30-second window, unforced; a last report at
            // 100000 ms checked at 110000 ms waits another 20000 ms.
            val task = BoundFunction(::scheduleReport, "delay-report", false, 1)
            AppGlobals.mainLoop.postDelayed(task, 30000L - (currentTime - lastReportTime))
            delayedReport = task
            return
        }
        delayedReport?.cancel()
        delayedReport = null
        lastReportTime = currentTime
        // Both screen info and client info are required here; the !! throws if either is missing.
        val screenInfo = screens.screenInfo!!
        val did = NetCoreManager.getInstance().getClientInfo()!!.did
        // Pending entries equal to the last recorded report are removed and saved. The first entry
        // that differs is sent, and the method returns so that only one request runs per call.
        while (!pendingReports.isEmpty()) {
            val first = pendingReports.values.first()
            if (lastReports[first.pkg] == first) {
                pendingReports.remove(first.pkg)
                store.put("pkg_pending_report", store.codecOf(ListSerializer(ReportInfo.serializer())), pendingReports.values.toList())
                continue
            }
            val message = "PkgReporter~ scheduleReport by " + reason + ", pending reports: " + pendingReports.size
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logWarning("package", null, message, null)
            }
            pendingJob = EngineBase.startWithDefaults(
                PackageUpdateReport(screenInfo.id, did, first),
                CallbackDispatcher(13, this), null, EngineBase.resetEngine, 2)
            return
        }
    }

    /** An event from an IM command, sent like a screen event. */
    fun report(event: String, extra: String) = reportScreenEvent(event, extra)

    /**
     * Returns quietly without screen info; the request is not tracked in pendingJob and skips the
     * throttle.
     */
    fun reportScreenEvent(event: String, extra: String) {
        val screenInfo = screens.screenInfo ?: return
        val did = NetCoreManager.getInstance().getClientInfo()!!.did
        EngineBase.startWithDefaults(
            UpgradePlanReport(screenInfo.id, did, event, extra),
            RequestOptions(16), null, EngineBase.resetEngine, 2)
    }

    companion object {
        @JvmStatic
        fun parseAppInfo(json: JSONObject): AppInfo? {
            // An object without a "boundle_id" key yields null, so parseAppList skips it.
            val pkg = json.optString("boundle_id", null) ?: return null
            val ver = json.optString("version") ?: ""
            val appName = json.optString("name") ?: ""
            // A missing or empty version, "not-install" or "notInstalled" all mean not installed
            // (2); any other version string means installed (4).
            val state = if (ver.isEmpty() || ver == "not-install" || ver == "notInstalled") {
                2 // not installed
            } else {
                4 // installed
            }
            return AppInfo(pkg, appName, ver, 1, state, 0)
        }
    }

    /**
     * Expects {"data":[{"app_info":{..., "other_info":[...]}}]}; only the first data element is
     * read, yielding app_info itself followed by each other_info object. An empty string, a
     * missing app_info or any exception gives an empty list.
     */
    fun parseAppList(json: String): List<AppInfo> {
        if (json.isEmpty()) {
            return emptyList()
        }
        return try {
            val data = JSONObject(json).optJSONArray("data")
            val first = data?.optJSONObject(0)
            val appInfo1 = first?.optJSONObject("app_info") ?: return emptyList()
            val list = ArrayList<AppInfo>()
            parseAppInfo(appInfo1)?.let { list.add(it) }
            val otherInfo = appInfo1.optJSONArray("other_info")
            if (otherInfo != null) {
                for (i in 0 until otherInfo.length()) {
                    val child = otherInfo.optJSONObject(i)
                    if (child != null) {
                        parseAppInfo(child)?.let { list.add(it) }
                    }
                }
            }
            list
        } catch (e: Throwable) {
            e.printStackTrace()
            emptyList()
        }
    }
}
