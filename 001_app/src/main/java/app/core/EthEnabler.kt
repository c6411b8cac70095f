/*
 * Watches whether eth0 is up on one device model and records each change with its likely cause.
 * When the interface goes down with no recent input, it turns ethernet back on. scheduleRecheck is
 * the single entry point. A "delay" tag reads the interface state, compares it with lastRecord and
 * stores the result, then queues the next run. Any other tag queues a "delay" check. history and
 * lastRecord are written to the store under their keys, and pendingLog is a one-shot buffer that
 * formatPending consumes.
 */
package app.core

import adb.EthernetModule
import adb.RuntimeModule
import android.os.Build
import android.os.SystemClock
import android.util.Log
import app.binding.ParcelDecoder
import app.bridge.ImCallbackAdapter
import app.job.CancellableTask
import app.job.FunctionArgTask
import app.job.FunctionTask
import app.media.OfflineImporter
import app.pkg2.LogRecord as LogLevels
import app.runtime.AppGlobals
import app.runtime.BaseModule
import sorting.ActionBuilder
import ipc.LogEntry
import kotlinx.serialization.builtins.ListSerializer
import java.util.Calendar
import java.util.Locale

/**
 * 监控eth0的启用状态并记录变化，异常禁用时尝试重新启用
 */
internal object EthEnabler : BaseModule() {

    private const val TAG = "T982EthEnabler"

    override fun init() {
        // On every other model the module returns before registering anything, so no check is ever
        // scheduled.
        if (Build.MODEL != "Dorsazo_T982") {
            ParcelDecoder.debug("T982EthEnabler", "Non 982 device, disable eth enabler...")
            return
        }
        // The ethernet module's link and enable events reach scheduleRecheck through this holder
        // (CallbackDispatcher kinds 5, 6); registerListener adds the callback once connected.
        EthernetModule.getInstance().listeners.add(ConnectionHolder(this))
        // When a binder is already available, registerListener is called with it right away.
        EthernetModule.getInstance().binder?.let { EthernetModule.getInstance().registerListener(it as ipc.IEthernetManagerModule) }
        AppGlobals.dbScope.post(FunctionTask { scheduleRecheck("start") })
    }

    private var recheckTask: CancellableTask? = null

    private val store = ActionBuilder.getStore()

    val history = ArrayList<EnableRecord>()


    private fun addRecord(timestamp: Long, info: String, enable: Boolean) {
        history.add(
            EnableRecord(
                enable, timestamp, info
            )
        )
        // Trimming starts at 20 entries and drops the oldest down to 15. For example, the 20th add
        // keeps entries 6 to 20.
        if (history.size >= 20) {
            while (history.size > 15) {
                history.removeAt(0)
            }
            store.put(
                HISTORY_KEY, store.encode(ListSerializer(EnableRecord.serializer())), history
            )
        }
        store.put(HISTORY_KEY, store.encode(ListSerializer(EnableRecord.serializer())), history)
    }

    /**
     * Starts as disabled, so the first check that sees eth0 up is treated as a change and
     * recorded.
     */
    var lastRecord = EnableRecord.EMPTY

    var pendingLog: LogEntry? = null


    fun formatPending(): String? {
        val bufLog = pendingLog ?: return null
        val curTime = System.currentTimeMillis()
        // A buffered log older than 5000 ms is discarded. In either outcome pendingLog is cleared,
        // so each log is used at most once.
        if (curTime - bufLog.timeMillis > 5000) {
            // log过期
            pendingLog = null
            return null
        }
        pendingLog = null
        val c = Calendar.getInstance()
        c.timeInMillis = bufLog.timeMillis
        // Calendar months are zero-based, hence the +1. The pid and thread id are left-aligned in
        // four columns, and a stack trace is appended when a throwable is present.
        return String.format(
            Locale.CHINA, "%04d/%02d/%02d-%02d:%02d:%02d.%03d %s %-4d/%-4d %s: %s%s",
            c[Calendar.YEAR], c[Calendar.MONTH] + 1, c[Calendar.DAY_OF_MONTH], c[Calendar.HOUR_OF_DAY], c[Calendar.MINUTE], c[Calendar.SECOND],
            c[Calendar.MILLISECOND], LogLevels.name(bufLog.level), bufLog.processId, bufLog.threadId,
            bufLog.tag, bufLog.message, bufLog.throwable?.let(Log::getStackTraceString) ?: ""
        )
    }

    private const val HISTORY_KEY = "ethenable_history"

    private const val LAST_ENABLE_KEY = "ethenable_last_enable"

    fun scheduleRecheck(tag: String) {
        val delayTag = "scheduleRecheck: $tag"
        ParcelDecoder.debug(TAG, delayTag)
        // Cancelling first keeps at most one check pending, whichever tag triggered this call.
        recheckTask?.let {
            it.cancel()
            recheckTask = null
        }
        if (tag == "delay") {
            val tag2 = "recheckEth: $tag"
            ParcelDecoder.error(TAG, tag2)
            // check eth0 state, e.g.:
            // 6: 0000: eth0: <BROADCAST,MULTICAST,UP> mtu 1500 qdisc fq_codel state UNKNOWN qlen 1000
            val ethAddr = RuntimeModule.getInstance().runShellCommand("ip addr show eth0")
            val dbgText = "recheckEth-addr: $ethAddr"
            ParcelDecoder.debug(TAG, dbgText)
            if (ethAddr.isNullOrEmpty()) {
                // skip
            } else {
                // Enabled means an eth0 header whose flag list ends in UP, as in the sample line
                // above. An empty read skips the comparison but still schedules the next check.
                val enable = ethAddr.contains("eth0: <") && ethAddr.contains("UP> ")
                if (enable != lastRecord.enable) {
                    // changed
                    val curTime = SystemClock.uptimeMillis()
                    val text = "eth enable changed[$tag] from ${lastRecord.enable} to ${enable}"
                    ParcelDecoder.debug(TAG, text)
                    val lastInput = OfflineImporter.importOfflineInput()
                    var inputInfo = lastInput.second
                    val lastInputTime = lastInput.first
                    val vsInterval = curTime - lastInput.first
                    ParcelDecoder.debug(
                        TAG,
                        "last input time: ${lastInputTime}, ${inputInfo}, vs: $vsInterval"
                    )
                    val store = this.store
                    // A change within 5000 ms of the last input is recorded with that input's info
                    // plus any fresh buffered log. An input time of -1 means no input is known.
                    if (vsInterval < 5000 && lastInputTime != -1L) {
                        val fmtPending = formatPending()
                        if (fmtPending != null) {
                            inputInfo = "${inputInfo}\n${fmtPending}"
                        }
                        val now = System.currentTimeMillis()
                        addRecord(now, inputInfo, enable)
                        lastRecord = EnableRecord(enable, now, inputInfo)
                        store.put(
                            LAST_ENABLE_KEY, store.encode(EnableRecord.serializer()), lastRecord
                        )
                    } else if (enable) {
                        // formatPending also clears the buffer here. If nothing fresh was
                        // buffered, the cause becomes "unknown".
                        if (formatPending() == null) {
                            inputInfo = "unknown"
                        }
                        val now = System.currentTimeMillis()
                        addRecord(now, inputInfo, true)
                        lastRecord = EnableRecord(true, now, inputInfo)
                        store.put(
                            LAST_ENABLE_KEY, store.encode(EnableRecord.serializer()), lastRecord
                        )
                    } else {
                        // disable
                        ParcelDecoder.verbose(TAG, "eth disable unexpected, try to enable...")
                        val fmtPending = formatPending()
                        val info = if (fmtPending != null) {
                            "unexpected\n${fmtPending}"
                        } else {
                            "unexpected"
                        }
                        // An unexpected disable is added to history, but lastRecord keeps its
                        // previous value, and ethernet is switched back on.
                        addRecord(System.currentTimeMillis(), info, false)
                        EthernetModule.getInstance().setEnabled(true)
                    }
                }
            }
            // The follow-up task carries the argument "delay-" plus the tag, that is
            // "delay-delay". It runs after DEFAULT_CHECK_INTERVAL, which is 1,800,000 ms or 30
            // minutes.
            val task = FunctionArgTask(
                ImCallbackAdapter(
                    1, this, EthEnabler::class.java, "scheduleRecheck",
                    "scheduleRecheck(Ljava/lang/String;)V", 0, 24
                ),
                "delay-$tag"
            )
            AppGlobals.mainScope.postDelayed(task, DEFAULT_CHECK_INTERVAL)
            recheckTask = task
            return
        }
        // Any tag other than "delay", such as "start" from init, leads here. DelegatedAction index
        // 2 then calls scheduleRecheck("delay") 800 ms later.
        val task = FunctionTask(
            DelegatedAction(
                0, this, EthEnabler::class.java, "scheduleRecheck",
                "scheduleRecheck(Ljava/lang/String;)V", 2
            )
        )
        AppGlobals.mainScope.postDelayed(task, 800L)
        recheckTask = task
    }

    /**
     * 静态属性
     */
    private const val DEFAULT_CHECK_INTERVAL = 1000 * 60 * 30L
}
