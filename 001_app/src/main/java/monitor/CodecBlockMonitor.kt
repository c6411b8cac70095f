package monitor

import android.content.Context
import android.os.Build
import android.os.PowerManager
import adb.RuntimeModule
import app.binding.ParcelDecoder
import app.im.ServiceFactory
import app.job.FunctionTask
import app.monitor.CodecBlockState
import app.runtime.AppGlobals
import app.runtime.BaseModule
import dorsazo.client.KeyValueStore
import java.io.File
import java.io.FileWriter
import java.io.Writer

/**
 * T982 players can block the kernel in the codec (an ANR whose stack shows
 * HardwareRenderer.nDetachSurfaceTexture). ModuleStub reports such an ANR here: the pid and state
 * "anr" are kept, the codec/player state is collected into files/codec_block.log, and if the player
 * has not come back from another pid within CHECK_DELAY the device is rebooted. A player coming
 * online from a new pid calls recover.
 */
class CodecBlockMonitor : BaseModule() {
    @JvmField
    val store: KeyValueStore = KeyValueStore.get()
    /** Only Dorsazo_T982 tracks the block. */
    @JvmField
    var enabled = false
    /** The player pid that blocked (0: none). */
    @JvmField
    var blockCount = 0
    @JvmField
    var state = "normal"
    @JvmField
    var healthTask: FunctionTask? = null
    @JvmField
    val logWriter = LogWriter(File(AppGlobals.getAppContext().filesDir, "codec_block.log"))

    val active: Boolean get() = enabled && isInited()

    override fun init() {
        enabled = Build.MODEL == "Dorsazo_T982"
        if (!enabled) {
            markInited()
            return
        }
        AppGlobals.getDbScope().post(FunctionTask {
            val saved = store.read("codec_block-state", CodecBlockState.serializer())
            AppGlobals.getMainScope().post(FunctionTask { didInit(saved, null) })
        })
    }

    /** The stored state is in (CallbackAdapter kind 19 does the same). */
    fun didInit(saved: CodecBlockState?, e: Throwable?) {
        if (saved != null) {
            blockCount = saved.playerPid
            state = saved.state
        }
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logWarning(TAG, null, "init with pid: $blockCount, state: $state", null)
        }
        markInited()
        checkHealth3()
    }

    fun setState(newState: String) {
        state = newState
        store.put("codec_block-state", store.codecFor(CodecBlockState.serializer()), CodecBlockState(blockCount, newState))
    }

    /** The player is back from another process: the block is over. */
    fun recover(reboot: Boolean) {
        healthTask?.cancel()
        healthTask = null
        blockCount = 0
        setState(if (reboot) "rebooting" else "normal")
    }

    /** While in "anr", checks again after CHECK_DELAY and reboots if the player is still blocked. */
    fun checkHealth3() {
        if (state != "anr") return
        if (healthTask != null) return
        val task = FunctionTask {
            healthTask = null
            if (state == "anr") {
                logWriter.writeText("still blocked after ${CHECK_DELAY / 1000}s, reboot\n")
                if (ParcelDecoder.hasLogger()) ParcelDecoder.logWarning(TAG, null, "codec block, reboot...", null)
                recover(true)
                val pm = AppGlobals.getAppContext().getSystemService(Context.POWER_SERVICE) as PowerManager
                pm.reboot("t982-codec-block")
            }
        }
        healthTask = task
        AppGlobals.getMainScope().postDelayed(task, CHECK_DELAY)
    }

    /** A console command line (e.g. "player:stack full") whose run is asked for in the log. */
    fun logMessage(cmd: String) {
        logWriter.writeText("> $cmd\n")
    }

    /** A shell command whose output goes into the log (run on the worker loop). */
    fun logRaw(cmd: String) {
        AppGlobals.getWorkerLoop().post(FunctionTask {
            val out = try {
                RuntimeModule.runShell(cmd) ?: ""
            } catch (e: Throwable) {
                "failed: $e"
            }
            logWriter.writeText("$ $cmd\n$out\n")
        })
    }

    /** Appends to the block log; the file is cut when it passes MAX_LOG bytes. */
    class LogWriter(val file: File) {
        @Synchronized
        fun writeText(text: String) {
            try {
                val append = file.length() < MAX_LOG
                val w: Writer = FileWriter(file, append)
                w.use { it.write(text) }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        const val TAG = "T982CodecCauseKernelBlock"
        const val CHECK_DELAY = 60_000L
        const val MAX_LOG = 4L * 1024 * 1024

        @Suppress("UNCHECKED_CAST")
        @JvmField
        val JSON: Lazy<CodecBlockMonitor> = lazy(ServiceFactory(7)) as Lazy<CodecBlockMonitor>

        @JvmStatic
        val instance: CodecBlockMonitor get() = JSON.value
    }
}
