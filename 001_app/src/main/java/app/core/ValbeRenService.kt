package app.core

import android.os.RemoteException
import android.os.SystemClock
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import app.runtime.AppGlobals
import app.runtime.BaseModule
import app.pkg2.ServiceHolder
import app.bridge.EventRelay
import app.bridge.TaskRunner
import app.bridge.ImCallbackAdapter
import app.job.FunctionTask
import dorsazo.client.KeyValueStore
import adb.ControlModule
import adb.ValbeRenClient as ValbeRenBridge
import adb.ControlListener as ModuleInit
import adb.ServiceProxy
import ipc.ApiCallingInfo
import ipc.ControlModuleProxy

/**
 * Forwards magic shell logs to a file and periodically collects API call
 * statistics from the control service into the key-value store.
 */
class ValbeRenService : BaseModule(), ModuleInit {
    val storage: KeyValueStore = KeyValueStore.instance
    /**
     * Counts per key are accumulated here, and this map is what gets persisted.
     */
    val apiHistory = HashMap<String, CallInfo>()
    var fileLogger: ServiceHolder? = null
    val apiStatsByKey = HashMap<String, CallInfo>()
    var lastFetchTime: Long = 0
    var scheduledTask: FunctionTask? = null

    /**
     * Data is fetched only from control service version 143 or later that has a ControlModuleProxy
     * binder. A RemoteException is treated as no data.
     */
    fun fetchByDelay() {
        val proxy = ControlModule.getInstance()
        val controls: List<ApiCallingInfo>? = run {
            if (!ServiceProxy.isVersionAtLeast(143)) return@run null
            val cmProxy = proxy.binder as ControlModuleProxy? ?: return@run null
            try {
                cmProxy.listControls()
            } catch (e: RemoteException) {
                null
            }
        }
        if (!controls.isNullOrEmpty()) {
            // Converts uptime-based call times to wall-clock time. With wall time 1000000 and
            // uptime 400000, a call at uptime 350000 maps to 950000.
            val bootDelta = System.currentTimeMillis() - SystemClock.uptimeMillis()
            for (info in controls) {
                // Each key gets its own record in both maps, and every fetch adds the returned
                // counts to it.
                val apiCallInfo = apiStatsByKey.getOrPut(info.key) {
                    CallInfo(
                        info.uid,
                        info.pid,
                        info.process,
                        info.module,
                        info.api,
                    ).also { apiStatsByKey[info.key] = it }
                }
                apiCallInfo.lastTime = bootDelta + info.lastCallUptime
                apiCallInfo.count += info.count
                val h = apiHistory.getOrPut(info.key) {
                    CallInfo(
                        info.uid,
                        info.pid,
                        info.process,
                        info.module,
                        info.api,
                    ).also { apiHistory[info.key] = it }
                }
                h.lastTime = apiCallInfo.lastTime
                h.count += info.count
            }
            // Writes the whole history under one key, replacing the previous list. Nothing is
            // written when no controls were returned.
            val history = java.util.ArrayList(apiHistory.values)
            storage.putValue(
                "magic_api_history",
                storage.codecFor(ListSerializer(CallInfo.serializer())),
                history,
            )
        }
        lastFetchTime = SystemClock.uptimeMillis()
        val delta = SystemClock.uptimeMillis() - lastFetchTime
        if (delta < 3_600_000L) {
            // At most one delayed fetch is posted while scheduledTask is set.
            if (scheduledTask == null) {
                val delay = 3_600_000L - delta
                val task = FunctionTask(::fetchByDelay)
                AppGlobals.getDbScope().postDelayed(task, delay)
                scheduledTask = task
            }
            return
        }
        if (scheduledTask != null) {
            scheduledTask!!.cancel()
            scheduledTask = null
        }
        fetchByDelay()
    }

    /** The store the history is kept in (TaskRunner kind 6 reads it as store). */
    val store: KeyValueStore
        get() = storage

    /** Fetches the current counts from the control module now and stores the history. */
    fun fetchAndStore() = fetchByDelay()

    /** The stored history, read on the db scope (TaskRunner kind 6): merged, then the module is inited. */
    fun gotApiInfos(infos: List<CallInfo>) {
        ImCallbackAdapter(1, this, ValbeRenService::class.java, "gotApiInfos", "gotApiInfos(Ljava/util/List;)V", 0, 20).invoke(infos)
    }

    override fun init() {
        val context = AppGlobals.getAppContext()
        val logFile = File(context.filesDir, "log_magic_shell.txt")
        fileLogger = ServiceHolder(
            logFile,
            5242880,
        ).also {
            it.log(3, "ValbeRenLogger", "------------------ start forward magic shell log to file -----------------", null)
        }
        val module = ValbeRenBridge.getInstance()
        module.addListener(
            EventRelay(
                3,
                this,
            ),
        )

        // The first fetch runs on the db scope, not inside init().
        AppGlobals.getDbScope().post(
            FunctionTask(TaskRunner(6, this)),
        )
    }

    companion object {
        /**
         * Shared single instance.
         */
        val INSTANCE = ValbeRenService()
    }
}
