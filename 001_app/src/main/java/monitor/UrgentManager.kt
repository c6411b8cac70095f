/*
 * Drives urgent mode: a config flag enters or leaves it, each switch is recorded in a persisted
 * history of at most 20 entries, and enter or leave work runs once the shell client connects. init
 * builds the exempt package list from excludedRules, applies the current config, and subscribes a
 * config listener for later changes. The urgent play files named in config are downloaded into
 * files/urgent, stale files there are deleted, and unneeded downloads are cancelled.
 * openUrgentFile then serves those files read-only to callers that pass their URL.
 */
package monitor

import app.job.FunctionTask
import app.screen3.ScreenManager
import kotlinx.serialization.builtins.ListSerializer
import adb.HomeResolver
import adb.ValbeRenClient
import android.content.ComponentName
import android.os.ParcelFileDescriptor
import app.binding.ParcelDecoder
import app.core.BackgroundTask
import app.core.ConfigDispatcher
import app.core.ModuleManager
import app.core.ServerState
import app.core.ShellCommand
import app.downloader.tasks.DownloadManager
import app.downloader.tasks.LoaderConfig
import app.downloader.tasks.Request
import app.downloader.tasks.RequestEntry
import app.http.CallbackAdapter
import app.pkg2.AppUtils
import app.runtime.AppGlobals
import app.runtime.BaseModule
import app.screen3.ScreenService2
import app.shell.ShellDomain
import app.util4.ByteUtils
import com.dorsazo.data.ConfigInfo
import com.dorsazo.server.monitor.ActivityUrgent
import java.io.File
import java.io.FileNotFoundException
import java.util.Locale
import sorting.ActionBuilder

/**
 * 急件模式管理模块
 */
class UrgentManager: BaseModule() {

    /**
     * Starts as null, so the first setUrgentMode call always proceeds whichever value it carries.
     */
    var urgentMode: Boolean? = null  // 是否进入急件模式
    private val store = ActionBuilder.createStore()
    /**
     * Capacity 21 because a record is added before the list is trimmed back to 20.
     */
    val history = ArrayList<UrgentRecord>(21)
    /**
     * Until the stored history is read, setUrgentMode does not save, so the stored list cannot be
     * replaced before didReadHistory merges it.
     */
    private var historyLoaded = false
    /**
     * Cleared when urgent mode is left.
     */
    val pendingUrgent = ArrayList<Any>()

    val urgentConfig = IntentFirewallWhitelist()

    val screenManager = ScreenManager.instance

    override fun init() {
        // 注册urgent命令
        val shellCommand = ShellCommand(this, arrayOf("urgent (no args)", "urgent dump"))
        ShellDomain.getSharedPool().register(shellCommand)

        ValbeRenClient.runWhenConnected(BackgroundTask(8, this))

        //提取不受统一控制的白名单包名
        val legalUrgent = arrayListOf<String>()
        val selfToken = ServerState.serverToken
        // Rules are "tokens:package" or a bare package; e.g. "!x,y:pkg" excludes pkg when the
        // server token is x and adds it for y or any other token, and a rule with more than one
        // colon is ignored.
        excludedRules.forEach { rule ->
            val parts = rule.split(":")
            if (parts.size == 1) {
                legalUrgent.add(parts[0])
            } else if (parts.size == 2) {
                // 先匹配到带!的自己则不加入，先匹配到不带!的自己或没有匹配则加入
                var exclude = false
                for (it in parts[0].split(",")) {
                    if (it.startsWith("!") && it.substring(1) == selfToken) {
                        exclude = true
                        break
                    }
                    if (it == selfToken) {
                        break
                    }
                }
                if (!exclude) {
                    legalUrgent.add(parts[1])
                }
            }
        }
        // packages skips these, so they keep running in urgent mode.
        urgentConfig.exemptPackages.addAll(legalUrgent)

        val config = screenManager.getMergedConfig()
        val urgentFlag = config["urgent_play_flag"]
        if (urgentFlag != null) {
            // Only enable == 1 enters; a missing flag or any other value leaves, which at startup
            // still records history and queues the leave task because urgentMode begins null.
            if (urgentFlag.getInt("enable") == 1){
                setUrgentMode(true)
            } else {
                setUrgentMode(false)
            }
        }else {
            setUrgentMode(false)
        }
        refreshUrgentFiles(config)
        screenManager.configListeners.add(listener)

        // 设置ScreenService的UrgentStore
        val screenService = ModuleManager.getLocalModule("screen") as ScreenService2?
        if (screenService != null) {
            screenService.screenStore = this
        }


        //read urgent history
        AppGlobals.getDbScope().post(FunctionTask {
            val records = store.read("urgent_history", ListSerializer(UrgentRecord.serializer()))
            AppGlobals.getMainScope().post(FunctionTask { didReadHistory(records, null) })
        })
    }

    /**
     * Once the shell is up (BackgroundTask kind 8): outside urgent mode ActivityUrgent must not stay
     * enabled as a launcher from an earlier run.
     */
    fun onShellConnected() {
        // Null counts as outside urgent mode here, so the component is disabled then too.
        if (urgentMode == true) return
        val comp = ComponentName(AppGlobals.getAppContext(), ActivityUrgent::class.java)
        AppGlobals.getAppContext().packageManager.setComponentEnabledSetting(
            comp, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, android.content.pm.PackageManager.DONT_KILL_APP
        )
    }

    fun setUrgentMode(enable: Boolean) {
        // step1: 状态未变化则直接返回
        if (enable == urgentMode) {
            return
        }
        val msg = "enterUrgentMode: $enable"
        if (ParcelDecoder.isLogEnabled()) {
            ParcelDecoder.logWarning("UrgentManager", null, msg, null)
        }

        // step2: 记录进出急件模式事件，最多保留20条
        history.add(UrgentRecord(System.currentTimeMillis(), enable))
        // Drops the oldest record so the newest 20 remain.
        if (history.size > 20) {
            history.removeAt(0)
        }
        // A copy of history is saved, not the live list, once the stored history has been read.
        if (historyLoaded) {
            store.put("urgent_history",
                store.codecFor(ListSerializer(UrgentRecord.serializer())), ArrayList(history))
        }

        // step3: 修改urgentMode，连接后执行进入或退出急件模式的任务
        this.urgentMode = enable
        val comp = ComponentName(AppGlobals.getAppContext(), ActivityUrgent::class.java)
        val homeResolver = HomeResolver.getInstance()
        val pm = AppGlobals.getAppContext().packageManager
        if (!enable) {
            pendingUrgent.clear()
            ValbeRenClient.runWhenConnected(LeaveUrgentTask(this, pm, comp, 0))
        }else{
            ValbeRenClient.runWhenConnected(EnterUrgentTask(pm, comp, homeResolver, this, 0))
        }
    }

    private val listener = ConfigDispatcher(3, this)

    /** Apps stopped when urgent mode starts: the launchable ones outside the exempt list and this server. */
    val packages: List<String>
        get() {
            val ctx = AppGlobals.getAppContext()
            val launcher = android.content.Intent(android.content.Intent.ACTION_MAIN)
                .addCategory(android.content.Intent.CATEGORY_LAUNCHER)
            return ctx.packageManager.queryIntentActivities(launcher, 0)
                .map { it.activityInfo.packageName }
                .distinct()
                .filter { it != ctx.packageName && it !in urgentConfig.exemptPackages }
        }

    /**
     * Remembers each URL's file so the name hashing runs only once per URL.
     */
    private val fileCache = HashMap<String, File>()
    /**
     * URL to in-flight request; DownloadCallback in mode 0 removes entries on success or on a
     * final error.
     */
    val downloads = HashMap<String, RequestEntry?>()
    private val downloader = DownloadManager()


    private val urgentDir: File = File(AppGlobals.getAppContext().filesDir, "urgent")
    /**
     * Declared after urgentDir, so the directory is already set when the downloader config is
     * built.
     */
    init {
        downloader.setConfig(LoaderConfig(urgentDir, "urgent"))
    }

    private val callback = DownloadCallback(this,0)


    fun refreshUrgentFiles(config: ConfigInfo) {
        val arrayList = ArrayList<String>()
        val extraDefaultPlay = config["default_play"]
        if (null != extraDefaultPlay) {
            var strTemp = extraDefaultPlay.optString("urgent_play_url_h")
            if(strTemp != null) {
                if (strTemp.startsWith("http://") || strTemp.startsWith("https://")) {
                    arrayList.add(strTemp)
                }
            }
            strTemp = extraDefaultPlay.optString("urgent_play_url_v")
            if(strTemp != null) {
                if (strTemp.startsWith("http://") || strTemp.startsWith("https://")) {
                    arrayList.add(strTemp)
                }
            }
        }

        // Working copy: entries still in it after the loop are no longer needed and are cancelled
        // at the end; this includes URLs whose file already exists.
        val current: HashMap<String, RequestEntry?> = HashMap(downloads)
        val vide = ArrayList<File>()
        for (url in arrayList) {
            val file = fileFor(url)
            vide.add(file)
            if (!file.exists()) {
                // An entry already in flight is taken out of the copy and kept; otherwise a new
                // download is submitted.
                if (current.remove(url) == null) {
                    downloads[url] = downloader.submitRequest(Request(url, file, ""), callback)
                }
            }
        }

        // 清理不再需要的文件
        val files = urgentDir.listFiles()
        if (files?.isNotEmpty() == true) {
            for (file in files) {
                val name = file.name
                // Files whose name contains "tmp" are left in place.
                if (name.contains("tmp")) {
                    continue
                }

                // Files matching an expected path are kept; everything else in the directory is
                // deleted.
                if (vide.contains(file)) {
                    continue
                }

                file.delete()
                val msg = "UrgentManager~ clear up delete: $file"
                if (ParcelDecoder.isLogEnabled()) {
                    ParcelDecoder.logWarning("screen", null, msg, null)
                }
            }
        }

        // 将不再需要下载的查看是否还在下载，如果还在下载则取消
        for (req in current.values) {
            downloader.cancelRequest(req!!)
        }
    }

    /**
     * Stored records go before any added during startup, the oldest are trimmed to keep 20, and
     * the merged list is saved even when the read failed.
     */
    private fun didReadHistory(records: List<UrgentRecord>?, e: Throwable?) {
        historyLoaded = true
        if (records != null) {
            history.addAll(0, records)
            while (history.size > 20) {
                history.removeAt(0)
            }
        } else {
            val msg = "UrgentManager~ read urgent history error: $e"
            if (ParcelDecoder.isLogEnabled()) {
                ParcelDecoder.logWarning("UrgentManager", e, msg, null)
            }
        }
        store.put("urgent_history",
            store.codecFor(ListSerializer(UrgentRecord.serializer())), ArrayList(history))
    }

    fun fileFor(url: String): File {
        var file = fileCache.get(url)
        if (null != file) {
            return file
        }

        // The URL is split at half its length and each half hashed, e.g. length 11 gives a
        // 5-character head and a 6-character tail, named "headHash-tailHash".
        val md5Head = url.substring(0, url.length / 2)
        val headHash = AppUtils.md5(md5Head, true)
        val md5Tail = url.substring(url.length/2)

        val tailHash = AppUtils.md5(md5Tail, true)

        file = File(urgentDir, String.format(Locale.CHINA, "%s-%s", headHash, tailHash))
        fileCache.put(url, file)
        return file
    }

    @Throws(FileNotFoundException::class)
    @Synchronized
    fun openUrgentFile(url: String): ParcelFileDescriptor? {
        // Returns null when the download has not finished into its final file, and otherwise a
        // read-only descriptor.
        val file = fileFor(url)
        if (!file.exists()) {
            return null
        }
        return ParcelFileDescriptor.open(
            file,
            ParcelFileDescriptor.MODE_READ_ONLY
        )
    }

    companion object {
        /**
         * Created on first access.
         */
        val instance by lazy { UrgentManager() }

        /**
         * Format consumed in init: optional comma-separated server tokens, "!" marking exclusion,
         * then a colon and the package name.
         */
        val excludedRules = arrayOf(
            "!northwind,!northwindgray,!bistrogray:com.northwind.kiosk"
        )
    }

}
