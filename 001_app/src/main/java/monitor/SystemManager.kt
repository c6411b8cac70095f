package monitor

import adb.ValbeRenClient
import android.os.SystemClock
import app.binding.ParcelDecoder
import app.bridge.TaskRunner
import app.core.MaintenanceTask
import app.downloader.tasks.TaskInvoker
import app.im.ServiceFactory
import app.job.FunctionTask
import app.runtime.AppGlobals
import app.runtime.BaseModule
import app.screen3.ScreenManager
import dorsazo.client.KeyValueStore
import kotlinx.serialization.builtins.ListSerializer
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Locale

/**
 * App life limit: packages named in the config "app_life_limit" ({"<package>": <ms>, ...}) may run
 * for that long per process; a process seen starting (event log am_proc_start) gets a timer, and
 * when it runs out the app is force-stopped and a KillRecord kept (the last 200, stored). Sessions
 * are stored with the boot they belong to, so they survive a restart of this server but not a reboot.
 */
class SystemManager : BaseModule() {
    @JvmField
    val store: KeyValueStore = KeyValueStore.get()
    @JvmField
    val lifeLimits: MutableMap<String, Long> = LinkedHashMap()
    @JvmField
    val sessionsByPackage: MutableMap<String, SessionInfo> = LinkedHashMap()
    @JvmField
    val killHistory: MutableList<KillRecord> = ArrayList()
    @JvmField
    var foregroundPackage: String? = null
    @JvmField
    var lastEventTime = 0L
    /** Restarts of the logcat reader in a row, picks the back-off in DELAYS_MS. */
    @JvmField
    var lastEventCode = 0
    /** True once the stored state was read. */
    @JvmField
    var mDirty = false

    override fun init() {
        AppGlobals.getDbScope().post(TaskRunner(24, this))
    }

    /** Stored state in (TaskRunner 24), then the event reader starts. */
    fun didReadData(history: List<KillRecord>, persist: SessionPersist) {
        killHistory.addAll(history)
        loadLimits()
        if (persist.bootToken == bootToken()) {
            val nowBoot = SystemClock.elapsedRealtime()
            for (r in persist.sessions) {
                val s = SessionInfo(r.pkg, r.pid, r.startElapsedRealtime, r.durationMs, r.pendingKill)
                sessionsByPackage[r.pkg] = s
                schedule(s, r.startElapsedRealtime + r.durationMs - nowBoot)
            }
        }
        mDirty = true
        markInited()
        val reader = Thread({ TaskInvoker(0, this, SystemManager::class.java, "readLoop", "readLoop()V", 0, 14).invoke() }, "system-logcat")
        reader.isDaemon = true
        reader.start()
    }

    private fun loadLimits() {
        val json = ScreenManager.instance.getMergedConfig()["app_life_limit"] ?: return
        for (key in json.keys()) {
            val ms = json.optLong(key, 0L)
            if (ms > 0) lifeLimits[key] = ms
        }
    }

    /** Follows the event log until it ends; run again by the reader loop with a back-off. */
    fun readLogcat() {
        val process = Runtime.getRuntime().exec(arrayOf("logcat", "-b", "events", "-v", "raw", "-T", "1"))
        try {
            BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
                while (true) {
                    val line = reader.readLine() ?: break
                    lastEventCode = 0
                    onEventLine(line)
                }
            }
        } finally {
            process.destroy()
        }
    }

    /** "am_proc_start: [user,pid,uid,package,type,component]", "am_focused_activity: [user,component,...]". */
    private fun onEventLine(line: String) {
        val colon = line.indexOf(':')
        if (colon <= 0) return
        val tag = line.substring(0, colon).trim()
        val body = line.substring(colon + 1).trim().removePrefix("[").removeSuffix("]").split(',')
        when (tag) {
            "am_proc_start" -> if (body.size >= 4) {
                val pid = body[1].trim().toIntOrNull() ?: return
                val pkg = body[3].trim().substringBefore(':')
                AppGlobals.getMainScope().post(FunctionTask { onProcStart(pkg, pid) })
            }
            "am_proc_died" -> if (body.size >= 3) {
                val pid = body[1].trim().toIntOrNull() ?: return
                val pkg = body[2].trim().substringBefore(':')
                AppGlobals.getMainScope().post(FunctionTask { onProcDied(pkg, pid) })
            }
            "am_focused_activity", "wm_set_resumed_activity", "am_set_resumed_activity" -> if (body.size >= 2) {
                val pkg = body[1].trim().substringBefore('/')
                AppGlobals.getMainScope().post(FunctionTask { onForeground(pkg) })
            }
        }
    }

    private fun onForeground(pkg: String) {
        foregroundPackage = pkg
        lastEventTime = System.currentTimeMillis()
        for (s in sessionsByPackage.values) s.foreground = s.pkg == pkg
    }

    private fun onProcStart(pkg: String, pid: Int) {
        lastEventTime = System.currentTimeMillis()
        if (lifeLimits.isEmpty()) loadLimits()
        val limit = lifeLimits[pkg] ?: return
        sessionsByPackage.remove(pkg)?.let { cancelTimer(it) }
        val s = SessionInfo(pkg, pid, SystemClock.elapsedRealtime(), limit, pkg == foregroundPackage)
        sessionsByPackage[pkg] = s
        schedule(s, limit)
        persistSessions()
    }

    private fun onProcDied(pkg: String, pid: Int) {
        val s = sessionsByPackage[pkg] ?: return
        if (s.pid != pid) return
        cancelTimer(s)
        sessionsByPackage.remove(pkg)
        persistSessions()
    }

    private fun schedule(s: SessionInfo, delay: Long) {
        val task = FunctionTask { cancelTimer(s.pid, 0, s.pkg) }
        s.stats = task
        AppGlobals.getMainScope().postDelayed(task, if (delay < 0) 0 else delay)
    }

    /** A session's timer ran out (FunctionRefAdapter kind 9): the same process still running is stopped. */
    fun cancelTimer(pid: Int, uid: Int, pkg: String) {
        val s = sessionsByPackage[pkg] ?: return
        if (s.pid != pid) return
        recordKill(s, "life-limit")
    }

    /** Stops the session's app and keeps a record of it. */
    fun recordKill(s: SessionInfo, trigger: String) {
        cancelTimer(s)
        sessionsByPackage.remove(s.pkg)
        ValbeRenClient.runWhenConnected(MaintenanceTask(s.pkg, 1))
        val record = KillRecord(
            System.currentTimeMillis(), s.pkg, s.pid,
            SystemClock.elapsedRealtime() - s.startTimeMs, s.pkg == foregroundPackage, trigger
        )
        killHistory.add(record)
        while (killHistory.size > 200) killHistory.removeAt(0)
        store.putValue("system_kill_history", store.adapter(ListSerializer(KillRecord.serializer())), killHistory)
        persistSessions()
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logWarning("SystemManager", null, "kill ${formatRecord(record)}", null)
        }
    }

    fun persistSessions() {
        val list = sessionsByPackage.values.map {
            SessionRecord(it.pkg, it.pid, it.startTimeMs, it.endTimeMs, it.foreground)
        }
        store.putValue("system_app_sessions", store.adapter(SessionPersist.serializer()), SessionPersist(bootToken(), list))
    }

    private fun bootToken(): String =
        (System.currentTimeMillis() - SystemClock.elapsedRealtime()).div(60_000L).toString()

    companion object {
        /** Back-off of the logcat reader by restarts in a row. */
        @JvmField
        val DELAYS_MS = longArrayOf(1_000L, 5_000L, 15_000L, 60_000L, 300_000L)

        /** "<env>/<MODEL>/<INCREMENTAL>" prefixes this manager runs on. */
        @JvmField
        val supportedEnvs: List<String> = listOf("release/", "test/", "dev/")

        @Suppress("UNCHECKED_CAST")
        val instanceLazy: Lazy<SystemManager> = lazy(ServiceFactory(13)) as Lazy<SystemManager>

        @JvmStatic
        val instance: SystemManager get() = instanceLazy.value

        @JvmStatic
        fun cancelTimer(s: SessionInfo) {
            s.stats?.cancel()
            s.stats = null
        }

        @JvmStatic
        fun formatRecord(r: KillRecord): String = String.format(
            Locale.CHINA, "%tF %<tT %s#%d ran %ds fg=%b by %s",
            r.timeMs, r.pkg, r.pid, r.durationMs / 1000, r.foregroundAtKill, r.reason
        )
    }
}
