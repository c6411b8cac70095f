package app.pkg3

import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import adb.SettingsModule
import app.binding.ParcelDecoder
import app.callback.PolicyTask
import app.data.ApkInfo
import app.data.AppInfo
import app.data.UpdateTask
import app.downloader.tasks.DownloadListener
import app.downloader.tasks.DownloadManager
import app.downloader.tasks.LoaderConfig
import app.downloader.tasks.Request
import app.downloader.tasks.RequestEntry
import app.im.ImManager
import app.dispatch.CommandRouter
import app.dispatch.DispatchConfigStore
import app.dispatch.DispatchListener
import app.dispatch.DispatchNotifier
import com.dorsazo.data.DispatchVersion
import app.job.FunctionTask
import app.job.MarkTracker
import app.netcore2.NetCoreManager
import app.netcore2.ReferenceInvoker
import app.pkg2.AppUtils
import app.runtime.AppGlobals
import app.profile.install.MultiDispatcher
import app.runtime.BaseModule
import app.util.PackageEvent
import app.screen3.ScreenManager
import ashy.earl.common.util.ListenerList
import ashy.earl.downloader.data.Resource
import com.dorsazo.data.AppUpdateInfos
import com.dorsazo.data.AppUpdateInfos.RomUpdateInfo
import com.dorsazo.data.AppWhiteList
import sorting.ActionBuilder
import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.concurrent.CountDownLatch

/**
 * The "package" module. It keeps three lists from the cloud, each re-checked when the dispatch
 * config or an IM command says it changed: APK updates (chk_apk_update), the ROM update
 * (chk_rom_update) and the screen's white apps (get_screen_white_apps). Updates that differ from
 * what is installed, plus updates asked for by apps ("manual-<pkg>"), are downloaded one by one,
 * md5-checked and installed when their time ranges allow (APK and H5 through PackageInstaller,
 * ROM through RecoverySystem or, on A/B devices, update_engine). Every state change goes to the
 * observers (IPkgCallback clients, the reporter, the screen state).
 *
 * Update states: 1 queued, 2 downloading, 3 download failed, 4 downloaded, 6 installing, 7 install
 * failed, 8 installed, 9 waiting for its install time (PackageReporter.reportPackageEvent maps them
 * to the report states).
 */
class PkgManager : BaseModule() {
    @JvmField var apkUpdateEnabled = false
    @JvmField var romUpdateEnabled = false
    @JvmField var whiteAppsEnabled = false
    @JvmField var updateCheckPending = false
    @JvmField var romCheckPending = false
    @JvmField var whiteListCheckPending = false
    @JvmField var upgradePending = false

    @JvmField var downloadJob: PolicyTask? = null
    @JvmField var romCheckJob: PolicyTask? = null
    @JvmField var whiteListJob: PolicyTask? = null

    @JvmField var appUpdateInfos: AppUpdateInfos = AppUpdateInfos.empty
    @JvmField var romUpdateInfo: RomUpdateInfo = RomUpdateInfo.empty
    @JvmField var whiteList: AppWhiteList = AppWhiteList.EMPTY

    /** Retry budget of the A/B install for update_engine error 29; reset by each ROM check. */
    @JvmField var reportLevel = 1
    @JvmField var abTimer: FunctionTask? = null
    @JvmField var abInstaller: AbRomInstaller? = null

    /** The A/B ROM install in progress, or ApkInfo.EMPTY. */
    @JvmField var installState: ApkInfo = ApkInfo.EMPTY

    /** The APK/H5 install in progress. */
    @JvmField var currentInstall: PackageInstaller? = null

    /** Packages whose server entry names another package than the apk holds; never retried. */
    @JvmField val systemPkgs = HashSet<String>()

    /** Packages that were granted their runtime permissions after install. */
    @JvmField var grantedPermissionPkgs: MutableSet<String>? = null

    @JvmField val observerList = ListenerList<CallbackBroadcaster>()

    val listeners: ListenerList<CallbackBroadcaster>
        get() = observerList

    /** Updates asked for through IPkgModule (requestBy "manual-<pkg>"), by package. */
    @JvmField val appUpdateMap = HashMap<String, ApkInfo>()

    /** Every update being worked on, with its state in appStates. */
    @JvmField val updates = ArrayList<ApkInfo>()
    @JvmField val appStates = HashMap<String, Int>()

    /** The white apps with their install state. */
    @JvmField var appInfos: List<AppInfo> = emptyList()

    @JvmField val initLatch = CountDownLatch(1)
    @JvmField val h5Dir = File(AppGlobals.getAppContext().filesDir, "h5")

    val serverApi = ActionBuilder.createStore()
    val store
        get() = serverApi

    val mReporter: PackageReporter by lazy { PackageReporter() }

    @JvmField val settingsHelper = ImReplier()

    private val downloader = DownloadManager()
    private val downloads = HashMap<String, RequestEntry>()
    private val downloadDir = File(AppGlobals.getAppContext().filesDir, "pkg-download")
    private var collectTask: FunctionTask? = null
    private var installTimer: FunctionTask? = null
    private var started = false

    /** The dispatch versions changed: DispatchNotifier kind 1 turns the lists on/off and rechecks. */
    @JvmField val versionListener = object : DispatchListener {
        override fun onVersionChanged(version: DispatchVersion) {
            DispatchNotifier(1, this@PkgManager).onVersionsChanged(version)
        }

        override fun onSubVersionChanged(screenId: Long, version: DispatchVersion) {
            DispatchNotifier(1, this@PkgManager).onVersionsChanged(version)
        }
    }

    override fun init() {
        downloader.setConfig(LoaderConfig(downloadDir, "pkg"))
        val context = AppGlobals.getAppContext()
        context.registerReceiver(TimeChangeReceiver(this, 0), IntentFilter().apply {
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
        })
        context.registerReceiver(TimeChangeReceiver(this, 1), IntentFilter(AppGlobals.getPackageName() + ".action_debug_h5_package"))
        // IM commands (do_upgrade, device_appupt, do_rom_upgrade, hulu_debug_pkg) and dispatch
        // version changes (which of the three lists are on, and whether they changed).
        ImManager.instance.addMessageListener(CommandRouter(this, 4))
        // Each time IM comes online the three lists are checked again.
        ImManager.instance.addStateListener(OnlineStatusListener(this, 0))
        DispatchConfigStore.instance.value.listeners.add(versionListener)
        // The stored lists are read on the db loop; didInited brings them back here.
        AppGlobals.getDbScope().post(FunctionTask(ReferenceInvoker(0, this, PkgManager::class.java,
            "loadInfos", "loadInfos()V", 0, 21)))
    }

    /**
     * The stored lists are loaded: keep them, then check everything once.
     */
    fun didInited(updateInfos: AppUpdateInfos, romInfo: RomUpdateInfo, white: AppWhiteList,
                  slotMapping: Map<String, AppInfo>, grants: String) {
        AppUtils.assertMainThread()
        appUpdateInfos = updateInfos
        romUpdateInfo = romInfo
        whiteList = white
        appInfos = white.list.map { slotMapping[it.pkg] ?: AppInfo(it.pkg, it.name, "", it.type, 2, 0) }
        grantedPermissionPkgs = grants.split(',').filter { it.isNotEmpty() }.toHashSet()
        markInited()
        initLatch.countDown()
        updateDebugH5Package()
        startWork()
    }

    /**
     * The installed state of the packages the lists name: package -> AppInfo (state 4 installed,
     * 2 not installed).
     */
    fun buildSlotMapping(updateInfos: AppUpdateInfos, white: AppWhiteList): Map<String, AppInfo> {
        val pm = AppGlobals.getAppContext().packageManager
        val result = HashMap<String, AppInfo>()
        for (app in white.list) {
            result[app.pkg] = try {
                val pi = pm.getPackageInfo(app.pkg, 0)
                val enabled = pi.applicationInfo?.enabled ?: true
                AppInfo(app.pkg, app.name, pi.versionName ?: "", app.type, if (enabled) 4 else 3, pi.versionCode)
            } catch (e: PackageManager.NameNotFoundException) {
                AppInfo(app.pkg, app.name, "", app.type, 2, 0)
            }
        }
        for (info in updateInfos.list) {
            if (result.containsKey(info.pkg)) continue
            try {
                val pi = pm.getPackageInfo(info.pkg, 0)
                result[info.pkg] = AppInfo(info.pkg, info.pkg, pi.versionName ?: "", info.type, 4, pi.versionCode)
            } catch (e: PackageManager.NameNotFoundException) {
                // not installed
            }
        }
        return result
    }

    /** Starts the work once the stored state is loaded. */
    private fun startWork() {
        if (started) return
        started = true
        reload()
        startCollect()
    }

    /** Checks all three lists again. */
    fun reload() {
        recheckApkUpdate("reload")
        recheckRomUpdate("reload")
        recheckWhiteList("reload")
    }

    private fun screenId(): Long? = ScreenManager.instance.screenInfo?.id

    private fun unbound(): Boolean = ScreenManager.instance.screenInfo?.bind != true

    private fun did(): String? = NetCoreManager.getInstance().getClientInfo()?.did

    private fun env(): String = (NetCoreManager.getInstance().envCache.peek() as com.dorsazo.data.EnvInfo?)?.envList?.firstOrNull()?.nameEn ?: ""

    fun recheckApkUpdate(reason: String) {
        log("recheckApkUpdate: $reason")
        if (!isInited() || downloadJob != null) return
        if (!apkUpdateEnabled && !updateCheckPending) return
        updateCheckPending = false
        val screenId = screenId() ?: return
        val did = did() ?: return
        val packages = ArrayList(buildSlotMapping(appUpdateInfos, whiteList).values)
        downloadJob = CheckApkUpdateRequest(screenId, did, null, env(), packages, unbound())
            .runRequest(PackageManagerCallback(this, 2))
    }

    fun recheckRomUpdate(reason: String) {
        log("recheckRomUpdate: $reason")
        if (!isInited() || romCheckJob != null) return
        if (!romUpdateEnabled && !romCheckPending) return
        romCheckPending = false
        val screenId = screenId() ?: return
        val did = did() ?: return
        romCheckJob = CheckRomUpdateRequest(did, null, env(), screenId, unbound())
            .runRequest(PackageManagerCallback(this, 0))
    }

    fun recheckWhiteList(reason: String) {
        log("recheckWhiteList: $reason")
        if (!isInited() || whiteListJob != null) return
        if (!whiteAppsEnabled && !whiteListCheckPending && !upgradePending) return
        whiteListCheckPending = false
        val screenId = screenId() ?: return
        whiteListJob = GetScreenWhiteAppsRequest(screenId).runRequest(PackageManagerCallback(this, 1))
    }

    /** Server updates refresh on bind; an unbound screen drops server updates it may not keep. */
    fun refreshUpdates(force: Boolean) {
        if (force) {
            updateCheckPending = true
            romCheckPending = true
        }
        recheckApkUpdate("bind")
        recheckRomUpdate("bind")
    }

    /** Drops the updates that may not be installed while unbound. */
    fun pruneUpdates() {
        val iterator = updates.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            if (item.requestBy == "server" && !item.updateWhenUnbind) {
                downloads.remove(item.pkg)?.let { downloader.cancelRequest(it) }
                appStates.remove(item.pkg)
                iterator.remove()
                notifyUpgrade(4, item)
            }
        }
    }

    /** Forgets the white apps of the old binding. */
    fun clearAppWhenUnbind() {
        whiteList = AppWhiteList.EMPTY
        appInfos = emptyList()
        for (observer in observerList) observer.dispatchAppChange(3, AppInfo.EMPTY, appInfos)
    }

    /** Posts a collect pass (several calls in a row make one pass). */
    fun startCollect() {
        if (collectTask != null) return
        val task = FunctionTask { collectTask = null; collect(); Unit }
        collectTask = task
        AppGlobals.getMainScope().post(task)
    }

    /**
     * Works out the updates to do: server APK updates that differ from the installed version,
     * the ROM update, and the manual ones. Downloads start for the new ones; gone ones are
     * cancelled.
     */
    private fun collect() {
        if (!isInited()) return
        val wanted = LinkedHashMap<String, ApkInfo>()
        val pm = AppGlobals.getAppContext().packageManager
        for (info in appUpdateInfos.list) {
            if (info.pkg.isEmpty() || info.url.isEmpty() || info.pkg in systemPkgs) continue
            if (unbound() && !info.updateWhenUnbind) continue
            // An H5 package (type 2) is installed under h5Dir, not in the package manager.
            val installed = if (info.type == 2) findH5App(info.pkg)?.version else try {
                pm.getPackageInfo(info.pkg, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
            if (installed == info.version) continue
            wanted[info.pkg] = toApk(info, "server")
        }
        // Enabled white apps with a package url are kept at their listed version.
        for (app in whiteList.list) {
            if (!app.enable || app.pUrl.isEmpty() || app.pkg.isEmpty() || wanted.containsKey(app.pkg) || app.pkg in systemPkgs) continue
            val installed = if (app.type == 2) findH5App(app.pkg)?.version else try {
                pm.getPackageInfo(app.pkg, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
            if (installed == app.pVersion) continue
            wanted[app.pkg] = ApkInfo(pkg = app.pkg, name = app.name, type = app.type, url = app.pUrl,
                version = app.pVersion, requestBy = "server")
        }
        refreshAppInfos()
        val rom = romUpdateInfo.info
        if (rom.url.isNotEmpty() && rom.version.isNotEmpty() && rom.version != Build.VERSION.INCREMENTAL) {
            wanted["rom"] = toApk(rom, "server").copy(type = 3, pkg = "rom")
        }
        for ((pkg, apk) in appUpdateMap) wanted[pkg] = apk
        // gone
        val iterator = updates.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            val want = wanted[item.pkg]
            if ((want == null || !sameTask(want, item)) && currentInstall?.task != item && installState != item) {
                downloads.remove(item.pkg)?.let { downloader.cancelRequest(it) }
                appStates.remove(item.pkg)
                iterator.remove()
                notifyUpgrade(4, item)
            }
        }
        // new
        for (apk in wanted.values) {
            if (updates.any { sameTask(it, apk) }) continue
            updates.add(apk)
            appStates[apk.pkg] = 1
            notifyUpgrade(1, apk)
            download(apk)
        }
        scheduleInstall2()
    }

    /** Re-reads the install state of the white apps; a change goes to the observers. */
    private fun refreshAppInfos() {
        val mapping = buildSlotMapping(AppUpdateInfos.empty, whiteList)
        val infos = whiteList.list.map { mapping[it.pkg] ?: AppInfo(it.pkg, it.name, "", it.type, 2, 0) }
        if (infos != appInfos) {
            appInfos = infos
            for (observer in observerList) observer.dispatchAppChange(3, AppInfo.EMPTY, infos)
        }
    }

    /** The same update, whether or not one of them was downloaded already (path). */
    private fun sameTask(a: ApkInfo, b: ApkInfo): Boolean = a.copy(path = "") == b.copy(path = "")

    private fun toApk(info: AppUpdateInfos.AppUpdateInfo, requestBy: String): ApkInfo = ApkInfo(
        pkg = info.pkg, name = info.pkg, type = info.type, url = info.url, from = info.from,
        version = info.version, md5 = info.md5, size = info.size,
        updateWhenUnbind = info.updateWhenUnbind, forceUpdate = info.forceUpdate, requestBy = requestBy,
    )

    private fun download(apk: ApkInfo) {
        val saveTo = File(downloadDir, apk.pkg + "-" + apk.md5.ifEmpty { apk.version })
        updateAppState(2, apk.pkg, "download ${apk.url}")
        downloads[apk.pkg] = downloader.submitRequest(Request(apk.url, saveTo, apk.md5), object : DownloadListener {
            override fun onProgress(request: Request, current: Long, total: Long) {
                log("download ${apk.pkg}: $current/$total")
            }

            override fun onFinish(request: Request, resource: Resource, tracker: MarkTracker) {
                downloads.remove(apk.pkg)
                if (!updates.contains(apk)) return
                apk.path = resource.path
                updateAppState(4, apk.pkg, "downloaded")
                scheduleInstall2()
            }

            override fun onError(request: Request, error: IOException, willRetry: Boolean, tracker: MarkTracker) {
                if (willRetry) return
                downloads.remove(apk.pkg)
                updateAppState(3, apk.pkg, error.toString())
            }
        })
    }

    /**
     * True when now is inside one of the update's time ranges (no ranges: always): "single" by
     * date, "every-day" by time of day, "every-week" by weekday and time of day, "next-boot" in
     * the first ten minutes after a boot.
     */
    private fun inTimeRange(apk: ApkInfo): Boolean {
        if (apk.forceUpdate || apk.timeranges.isEmpty()) return true
        val now = System.currentTimeMillis()
        val cal = Calendar.getInstance()
        fun dayTime(t: Long): Long {
            cal.timeInMillis = t
            return ((cal.get(Calendar.HOUR_OF_DAY) * 60L + cal.get(Calendar.MINUTE)) * 60L + cal.get(Calendar.SECOND)) * 1000L
        }
        fun weekDay(t: Long): Int {
            cal.timeInMillis = t
            return cal.get(Calendar.DAY_OF_WEEK)
        }
        val nowTime = dayTime(now)
        val nowDay = weekDay(now)
        return apk.timeranges.any {
            when (it.mode) {
                "next-boot" -> android.os.SystemClock.elapsedRealtime() < 10 * 60 * 1000L
                "every-day" -> nowTime in dayTime(it.start)..dayTime(it.end)
                "every-week" -> nowDay == weekDay(it.start) && nowTime in dayTime(it.start)..dayTime(it.end)
                else -> now in it.start..it.end
            }
        }
    }

    /**
     * Starts the next downloaded update whose time allows it. Only one install runs at a time; a
     * timer checks again every minute while updates wait for their time.
     */
    fun scheduleInstall2() {
        installTimer?.cancel()
        installTimer = null
        if (currentInstall != null || installState != ApkInfo.EMPTY) return
        var waiting = false
        for (apk in updates) {
            val state = appStates[apk.pkg] ?: 1
            if (state != 4 && state != 9) continue
            if (!inTimeRange(apk)) {
                if (state != 9) updateAppState(9, apk.pkg, "wait time range")
                waiting = true
                continue
            }
            install(apk)
            return
        }
        if (waiting) {
            val task = FunctionTask { installTimer = null; scheduleInstall2(); Unit }
            installTimer = task
            AppGlobals.getMainScope().postDelayed(task, 60000L)
        }
    }

    private fun install(apk: ApkInfo) {
        updateAppState(6, apk.pkg, "installing")
        if (apk.type == 3 && Build.MODEL in AbRomInstaller.DEVICE_IDS) {
            installState = apk
            scheduleAbInstall()
            return
        }
        val installer = PackageInstaller(apk, MultiDispatcher(22, this))
        currentInstall = installer
        installer.start()
    }

    /** Starts (or restarts) the A/B install of installState. */
    fun scheduleAbInstall() {
        abTimer = null
        val apk = installState
        if (apk == ApkInfo.EMPTY) return
        val installer = AbRomInstaller()
        abInstaller = installer
        installer.start(apk.path, PackageManagerCallback(this, 3))
    }

    fun cancelAbInstall() {
        abTimer?.cancel()
        abTimer = null
        abInstaller?.stop()
        abInstaller = null
        installState = ApkInfo.EMPTY
        scheduleInstall2()
    }

    /** The A/B slot is written: the new system runs after the next reboot. */
    fun abInstalledToReboot2() {
        mReporter.reportScreenEvent("AbInstalled", "rom ${installState.version} installed, wait reboot")
    }

    /**
     * Records an update's state and tells the observers; a final state (3, 7, 8) also drops the
     * update from the list.
     */
    fun updateAppState(state: Int, pkg: String, info: String) {
        log("updateAppState: $pkg -> $state, $info")
        val apk = updates.firstOrNull { it.pkg == pkg } ?: return
        val old = appStates[pkg] ?: 0
        appStates[pkg] = state
        mReporter.reportPackageEvent(UpdateTask(pkg, installedVersion(apk), apk.version, state), info)
        if (state == 8 || state == 7 || state == 3) {
            updates.remove(apk)
            appStates.remove(pkg)
            if (state == 8 && appUpdateMap[pkg] == apk) appUpdateMap.remove(pkg)
        }
        if (old != state) notifyUpgrade(state, apk)
    }

    /** The version the update starts from: the installed version name, or the ROM's build. */
    private fun installedVersion(apk: ApkInfo): String {
        if (apk.type == 3) return apk.from.ifEmpty { Build.VERSION.INCREMENTAL }
        return try {
            AppGlobals.getAppContext().packageManager.getPackageInfo(apk.pkg, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    /** The install state of every app the white list names, by package. */
    val apps: Map<String, AppInfo>
        get() = appInfos.associateBy { it.pkg }

    val appInfoMap: Map<String, AppInfo>
        get() = apps

    val packages: Map<String, AppInfo>
        get() = apps

    private fun notifyUpgrade(state: Int, apk: ApkInfo) {
        for (observer in observerList) observer.dispatchUpgradeChange(state, apk, ArrayList(updates))
    }

    /**
     * Grants the runtime permissions of the packages in PackageInstaller.allowedPackages that are
     * installed and not granted yet ("pm grant" through the shell, off the main thread), then
     * records them in "pkg_grant_permission".
     */
    fun grantRuntimePermissions() {
        val granted = grantedPermissionPkgs ?: return
        val pm = AppGlobals.getAppContext().packageManager
        val todo = PackageInstaller.allowedPackages.filter { pkg ->
            pkg !in granted && try {
                pm.getPackageInfo(pkg, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }
        if (todo.isEmpty()) return
        granted.addAll(todo)
        serverApi.put("pkg_grant_permission", granted.joinToString(","))
        AppGlobals.getApiScope().post(FunctionTask {
            for (pkg in todo) {
                val info = try {
                    pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS)
                } catch (e: PackageManager.NameNotFoundException) {
                    continue
                }
                for (perm in info.requestedPermissions ?: emptyArray()) {
                    val dangerous = try {
                        (pm.getPermissionInfo(perm, 0).protectionLevel and android.content.pm.PermissionInfo.PROTECTION_DANGEROUS) != 0
                    } catch (e: PackageManager.NameNotFoundException) {
                        false
                    }
                    if (dangerous) {
                        adb.RuntimeModule.instance.runShellCommand("pm grant $pkg $perm")
                    }
                }
                log("granted runtime permissions of $pkg")
            }
            Unit
        })
    }

    /** Debug H5 packages pushed to debugDir: package name -> its directory. */
    @JvmField val debugDir = File(AppGlobals.getAppContext().getExternalFilesDir(null) ?: AppGlobals.getAppContext().filesDir, "debug_h5")
    @JvmField val debugH5Map = HashMap<String, File>()

    /**
     * A debug H5 package was pushed: every directory of debugDir holding an app.json is served
     * (openFile) in place of the installed package of that name.
     */
    fun updateDebugH5Package() {
        val found = HashMap<String, File>()
        debugDir.listFiles()?.forEach { if (File(it, "app.json").isFile) found[it.name] = it }
        synchronized(this) {
            debugH5Map.clear()
            debugH5Map.putAll(found)
        }
        log("updateDebugH5Package: ${found.keys}")
        startCollect()
    }

    /** Deletes downloads that no update needs any more. */
    fun cleanup() {
        val keep = updates.map { it.path }.toHashSet()
        downloadDir.listFiles()?.forEach { if (it.path !in keep && !it.name.endsWith("_tmp")) it.delete() }
    }

    fun trimMemory() {
        if (currentInstall == null && installState == ApkInfo.EMPTY) cleanup()
    }

    fun dumpState(): String = buildString {
        append("PkgManager inited: ").append(isInited()).append('\n')
        append("enabled apk: $apkUpdateEnabled, rom: $romUpdateEnabled, white: $whiteAppsEnabled\n")
        append("apk update infos: ").append(appUpdateInfos).append('\n')
        append("rom update info: ").append(romUpdateInfo).append('\n')
        append("white list: ").append(whiteList).append('\n')
        append("manual: ").append(appUpdateMap.values).append('\n')
        append("updates:\n")
        for (apk in updates) append("  ").append(apk).append(" state: ").append(appStates[apk.pkg]).append('\n')
        append("current install: ").append(currentInstall?.task).append('\n')
        append("ab install: ").append(if (installState == ApkInfo.EMPTY) "none" else installState.toString()).append('\n')
    }

    private fun log(msg: String) {
        if (ParcelDecoder.hasLogger()) ParcelDecoder.logWarning("package", null, "PkgManager~ $msg", null)
    }

    /** Sends an IM reply. */
    class ImReplier {
        fun send(to: String, msg: String) {
            ImManager.instance.sendMsg(to, msg)
        }
    }

    /** An installed H5 package: its package name and version from its app.json. */
    class H5App(@JvmField val pkg: String, @JvmField val version: String)

    fun findH5App(pkg: String): H5App? {
        val json = File(File(h5Dir, pkg), "app.json")
        if (!json.isFile) return null
        return try {
            H5App(pkg, org.json.JSONObject(json.readText()).optString("version"))
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        @JvmField
        val SERIALIZER: Lazy<Any> = lazy { PkgManager() }

        @JvmStatic
        fun getInstance(): PkgManager = SERIALIZER.value as PkgManager

        /** This device's hardware, matched against a ROM update's "hardware". */
        @JvmField
        val HARDWARE_INFO: Map<String, String> = linkedMapOf(
            "board" to Build.BOARD, "hardware" to Build.HARDWARE, "model" to Build.MODEL,
        ).filterValues { !it.isNullOrEmpty() }

        /** This device's software, matched against a ROM update's "software". */
        @JvmField
        val SOFTWARE_INFO: Map<String, String> = linkedMapOf(
            "version" to Build.VERSION.INCREMENTAL, "display" to Build.DISPLAY,
        ).filterValues { !it.isNullOrEmpty() }

        /** Packages that are never uninstalled through the open api. */
        @JvmField
        val WHITELIST_PACKAGES: Set<String> = setOf(
            "com.dorsazo.server", "com.dorsazo.server_recovery", "ashy.earl.valberen", "com.dorsazo.open_module",
        )

        @JvmField
        val NAMES: Array<String> = WHITELIST_PACKAGES.toTypedArray()

        /** Every key the update names must have the same value here; an empty map matches. */
        @JvmStatic
        fun matchInfo(target: Map<String, String>, local: Map<String, String>): Boolean =
            target.all { (key, value) -> local[key] == value }

        /** Re-reads the pushed debug H5 packages (the body of the updateDebugH5Package references). */
        @JvmStatic
        fun sync(mgr: PkgManager) {
            mgr.updateDebugH5Package()
        }

        /**
         * An input method that was installed or replaced and is the default one is set up again;
         * a removed default input method is cleared back to the system's.
         */
        @JvmStatic
        fun refreshInputMethod(event: PackageEvent?) {
            val context = AppGlobals.getAppContext()
            val current = Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD) ?: return
            val pkg = current.substringBefore('/')
            if (event != null && event.pkgName != pkg) return
            val settings = SettingsModule.getInstance()
            val installed = try {
                context.packageManager.getPackageInfo(pkg, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
            if (installed) {
                AppGlobals.getApiScope().post(FunctionTask { InputMethodTask(settings, current, 1).run(); Unit })
            } else {
                AppGlobals.getApiScope().post(FunctionTask { InputMethodTask(settings, "", 0).run(); Unit })
            }
        }
    }
}
