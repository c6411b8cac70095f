/*
 * Schedules metric reports from a single CpuMemoryReporter, gated by a persisted enable list, and
 * keeps a short history of their outcomes. init registers a shell command and posts checkInit to
 * the background scope. checkInit restores the enable list from the key-value store before
 * scheduling, so the first scheduleReport already sees the persisted settings. Each scheduled run
 * fires 10 s later on the worker loop and hands its outcome to recordReport on the API scope,
 * which updates latest and history and persists the history.
 */
package app.core

import app.binding.ParcelDecoder
import app.command.CommandRegistry
import app.job.Arg3Task
import app.job.CancellableTask
import app.job.FunctionTask
import app.runtime.AppGlobals
import app.runtime.BaseModule
import sorting.ActionBuilder
import dorsazo.client.KeyValueStore
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet

class ThirdpartReportManager : BaseModule() {
    val store: KeyValueStore = ActionBuilder.keyValueStore()
    private val client: okhttp3.OkHttpClient = okhttp3.OkHttpClient.Builder().build()
    private val reports: List<CpuMemoryReporter> = listOf(CpuMemoryReporter())
    /**
     * Pending delayed task per report; scheduleReport replaces any existing entry, so at most one
     * run per report is pending.
     */
    private val scheduled = HashMap<Tagged, CancellableTask>()
    private val enabledSet = HashSet<String>()
    private val history = ArrayList<ReportRecord>()
    private val latest = HashMap<String, ReportRecord>()

    companion object {
        private val reportKey = "thirdpart_report_enable_list"
        // Lazily created shared instance.
        val cacheKeys: Lazy<ThirdpartReportManager> = lazy { ThirdpartReportManager() }

        /** A report outcome recorded for the manager (FunctionRefAdapter kinds 3/4). */
        @JvmStatic
        fun recordReport2(manager: ThirdpartReportManager, name: String, success: Boolean, msg: String) =
            manager.recordReport(name, success, msg)

        // Returns an error string for a name findReports does not know. Otherwise it toggles the
        // enable key and reschedules each matched report, which cancels any pending run and, when
        // enabled, restarts the 10 s delay. It then persists the sorted comma-joined list and
        // returns buildStatus.
        fun setReportEnabled(manager: ThirdpartReportManager, name: String, enabled: Boolean): String {
            val list = manager.findReports(name) ?: return "Unknown report: $name"
            for (report in list) {
                if (enabled) {
                    manager.enabledSet.add("guance")
                } else {
                    manager.enabledSet.remove("guance")
                }
                manager.scheduleReport(report)
            }
            val ret = manager.enabledSet.sorted().joinToString(",")
            manager.store.putString(reportKey, ret)
            return manager.buildStatus()
        }
    }

    override fun init() {
        CommandRegistry.instance.group("earl").register(ShellCommand(this))
        AppGlobals.getBgScope().post(FunctionTask { checkInit() })
    }

    private fun checkInit() {
        // An empty stored value leaves the set empty, because splitting an empty string would add
        // one empty entry.
        val enabledList = store.getString(reportKey, "") ?: ""
        if (enabledList.isNotEmpty()) {
            enabledList.split(",").forEach { enabledSet.add(it) }
        }

        for (report in reports) {
            scheduleReport(report)
        }
        markInited()
    }

    fun buildStatus(): String {
        val ret = StringBuilder()
        ret.append("ThirdpartReportManager, inited: ").append(isInited).append("\n")
        ret.append("Enable list: ").append(enabledSet.sorted()).append("\n")
        ret.append("-------- reports -------\n")
        for (report in reports) {
            ret.append("guance, enabled: ").append(enabledSet.contains("guance"))
                .append(", scheduled: ").append(scheduled.containsKey(report)).append(", gap: 10000ms\n")
            latest["guance"]?.let { ret.append("  latest: ").append(it).append('\n') }
        }
        ret.append("-------- history -------\n")
        history.let { temp ->
            if (temp.isEmpty()) {
                ret.append("empty\n")
            } else {
                for (item in temp) {
                    ret.append(item).append('\n')
                }
            }
        }
        return ret.toString()
    }

    fun runReport(p: Tagged) {
        try {
            (p as CpuMemoryReporter).reportMetrics(client)
            // The outcome is recorded on the API scope rather than on this worker thread; a
            // failure records the exception message, or its string form when the message is null.
            AppGlobals.getApiScope().post(Arg3Task(::recordReport, "guance", true, "success"))
        } catch (e: Throwable) {
            if (ParcelDecoder.isLogEnabled()) {
                ParcelDecoder.logVerbose("ThirdpartReportManager", null, "report guance failed: $e", null)
            }
            AppGlobals.getApiScope().post(
                Arg3Task(::recordReport, "guance", false, e.message ?: e.toString())
            )
        }
    }

    fun findReports(s: String): List<CpuMemoryReporter>? {
        // The name all returns every reporter; a null result means no match.
        if (s == "all") {
            return reports
        }
        for (report in reports) {
            if ("guance" == s) {
                return listOf(report)
            }
        }
        return null
    }

    private fun recordReport(name: String, enabled: Boolean, msg: String) {
        val record = ReportRecord(name, System.currentTimeMillis(), enabled, msg)
        latest[name] = record
        val temp = history
        temp.add(record)
        // only the latest five records are kept
        while (temp.size > 5) {
            temp.removeAt(0)
        }
        // The whole trimmed list is rewritten under one key each time, so after a sixth record the
        // first is dropped and the stored list holds records two to six.
        val recordSerializer = ParcelDecoder.listSerializer(ReportRecord.serializer())
        store.putObject(
            "thirdpart_report_history",
            store.codecOf(recordSerializer),
            temp
        )
    }

    fun scheduleReport(p: Tagged) {
        // Cancelling first means a reschedule never leaves two runs pending; when disabled, the
        // method stops after this step.
        scheduled.get(p)?.cancel()
        scheduled.remove(p)

        if (!enabledSet.contains("guance")) {
            return
        }

        val task = FunctionTask { runReport(p) }
        AppGlobals.getWorkerLoop().postDelayed(task, 10000)
        scheduled[p] = task
    }
}
