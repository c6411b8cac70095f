package app.pkg3

import android.os.Build
import android.os.RemoteException
import android.util.Log
import adb.ActionCallback
import adb.ServiceProxy
import adb.UpdateEngineModule
import app.binding.ParcelDecoder
import app.http.HttpServer2
import app.job.MessageLoop
import app.pkg2.AppUtils
import app.profile.install.MultiDispatcher
import app.zip.ZipReader
import ipc.IUpdateEngineModule
import ipc.UpdateEngineModuleProxy
import jalbevia.JalbeViaManagerHolder
import hal.ControlStub as IJalbeViaService
import java.io.IOException
import java.io.InputStream

class AbRomInstaller {

    companion object {
        private const val TAG = "AbRomInstaller"

        @JvmField
        val DEVICE_IDS = arrayOf("st-jks905w-01", "SHOWTOP_x86")

        @JvmStatic
        @Throws(IOException::class)
        fun readUpdatePackage(file: String): RomUpdateInfo {
            // The zip stays open on success because the returned RomUpdateInfo holds it; keepFile
            // is set only after that object is built, so every failing path closes it in the
            // finally block.
            val zipFile = ZipReader("file://$file")
            var keepFile = false
            try {
                val metadata = zipFile.readText("META-INF/com/android/metadata")
                require(metadata != null) { "metadata is required!" }
                var preDevice = ""
                var postBuildIncremental = ""
                // Lines are split on '=' and only those with exactly two parts count, so a value
                // containing '=' is dropped and a later duplicate key overwrites an earlier one;
                // for example "pre-device=abc" sets preDevice to "abc".
                metadata.split("\n")
                    .map { it.split("=") }
                    .filter { it.size == 2 }
                    .forEach {
                        when (it[0]) {
                            "pre-device" -> preDevice = it[1]
                            "post-build-incremental" -> postBuildIncremental = it[1]
                        }
                    }
                require(preDevice.isNotEmpty() && postBuildIncremental.isNotEmpty()) { "metadata error" }
                val metadataLog = "metadata: $metadata"
                if (ParcelDecoder.isLogEnabled()) ParcelDecoder.logVerbose(TAG, null, metadataLog, null)
                val careMapPb = zipFile.readText("care_map.pb")
                val careMapLog = "care_map: $careMapPb"
                if (ParcelDecoder.isLogEnabled()) ParcelDecoder.logVerbose(TAG, null, careMapLog, null)
                val payloadProp = zipFile.readText("payload_properties.txt")
                require(payloadProp != null) { "payload_properties.txt is required!" }
                // Each non-empty line of payload_properties.txt becomes one header entry, which is
                // later passed unchanged to applyPayload together with the payload.bin size.
                val headerKvs = payloadProp.split("\n").filter { it.isNotEmpty() }.toTypedArray()
                val payloadPropLog = "payload_properties: $payloadProp"
                if (ParcelDecoder.isLogEnabled()) ParcelDecoder.logVerbose(TAG, null, payloadPropLog, null)
                val payloadEntry = zipFile.findEntry("payload.bin")
                require(payloadEntry != null) { "payload.bin is required!" }
                return RomUpdateInfo(zipFile, preDevice, postBuildIncremental, headerKvs, payloadEntry.size, file).also {
                    keepFile = true
                }
            } finally {
                if(!keepFile) zipFile.close()
            }
        }
    }

    /**
     * Handed to each ActionCallback that onPrepareResult creates.
     */
    @JvmField
    val retryTask = MultiDispatcher(21, this)
    @JvmField
    var listener: AbStateListener? = null
    @JvmField
    var httpServer: HttpServer2? = null

    @Throws(IOException::class)
    fun start(path: String, listener: AbStateListener) {
        if (this.listener != null) return
        this.listener = listener
        httpServer = HttpServer2(9999).apply { addRequestHandler(requestHandler) }.also { it.start() }
        if (Build.MODEL == "Dorsazo_T982") {
            if (ParcelDecoder.isLogEnabled()) {
                ParcelDecoder.logWarning(TAG, null, "startupDirectly, update gpt_mode for T982", null)
            }
            val sm = JalbeViaManagerHolder.manager
            // On this model the boot variable gpt_mode must read "true"; if it does not,
            // applyBootenv is called under the manager lock and the value is read again, so a
            // swallowed RemoteException still ends in the check below.
            if (sm.getBootenv("ubootenv.var.gpt_mode") != "true") {
                synchronized(sm.lock) {
                    try {
                        (sm.service as IJalbeViaService).applyBootenv()
                    } catch (e: RemoteException) {
                        Log.e("JalbeViaManager", "setBootenv:$e")
                    }
                }
            }
            val gptMode = sm.getBootenv("ubootenv.var.gpt_mode")
            if(gptMode != "true") {
                // stop runs before the throw so that the server just started is shut down and
                // listener is cleared.
                stop()
                throw IOException("Can't set gpt_mode for T982: [$gptMode]")
            }
        }
        try {
            // Every Throwable from reading the package goes to onPrepareResult instead of
            // escaping, so the listener learns of it through reportError.
            onPrepareResult(readUpdatePackage(path), null)
        } catch (e: Throwable) {
            onPrepareResult(null, e)
        }
    }

    fun stop() {
        if (listener == null) return
        listener = null
        httpServer?.stop()
        httpServer = null
        // The callback is only ever attached at SDK 28 and above, so detaching is skipped below
        // that level.
        if (Build.VERSION.SDK_INT >= 28) {
            val engine = UpdateEngineModule.getInstance()
            try { engine.stopAnyAction() } catch (ignored: Throwable) {}
            // Detach the progress callback from the update engine service
            synchronized(engine.lock) {
                val callback = engine.actionCallback
                if (callback != null) {
                    val service = engine.service as IUpdateEngineModule?
                    if (service != null) {
                        try {
                            (service as UpdateEngineModuleProxy).unregisterCallback(callback)
                            engine.actionCallback = null
                        } catch (ignored: RemoteException) {}
                    }
                }
            }
        }
    }

    // Serves the payload of the pending update to the update engine
    @JvmField
    val requestHandler = RomRangeHandler(this)

    fun reportError(code: Int, msg: String) {
        // Notifies before calling stop, because stop sets listener to null.
        listener?.onAbStateChanged(7, code, msg)
        stop()
    }

    @JvmField
    var pendingUpdate: RomUpdateInfo? = null
    fun onPrepareResult(result: RomUpdateInfo?, e: Throwable?) {
        // An IOException maps to code 9 and any other Throwable to code 6, both with an empty
        // message when the exception has none.
        if (e != null) {
            if (e is IOException) {
                reportError(9, e.message ?: "")
            } else {
                reportError(6, e.message ?: "")
            }
            return
        }
        // Stored before the device check, so it stays set even when the package is then rejected.
        pendingUpdate = result!!
        // The pre-device value from the package metadata must equal Build.DEVICE exactly.
        if (result.preDevice != Build.DEVICE) {
            reportError(-1, "device mismatch: ${result.preDevice} vs ${Build.DEVICE}")
        } else {
            listener?.onAbStateChanged(0, -1, "got-update-info")
            if (Build.VERSION.SDK_INT < 28) {
                reportError(-1, "sdk lower than P")
                return
            }
            val engine = UpdateEngineModule.getInstance()
            // Cancels any earlier engine action first; failures here are ignored.
            try { engine.stopAnyAction() } catch (ignored: Throwable) {}
            // Requires a thread with a current MessageLoop, otherwise the non-null assertion
            // throws.
            val loop = MessageLoop.current()!!
            // Attach the progress callback to the update engine service
            if (ServiceProxy.isVersionAtLeast(91)) {
                synchronized(engine.lock) {
                    val callback = ActionCallback(loop, retryTask)
                    engine.actionCallback = callback
                    val service = engine.service as IUpdateEngineModule?
                    if (service != null) {
                        try {
                            (service as UpdateEngineModuleProxy).registerCallback(callback)
                        } catch (e: RemoteException) {
                            reportError(6, e.message ?: "")
                            return
                        }
                    }
                }
            }

            // The request path is the md5 of the package url. Like the callback above,
            // applyPayload runs only when ServiceProxy reports version 91 or later; otherwise
            // nothing is started and no error is reported.
            val md5 = AppUtils.md5(result.url, true)
            try {
                val service = engine.service as IUpdateEngineModule?
                if (service != null && ServiceProxy.isVersionAtLeast(91)) {
                    try {
                        (service as UpdateEngineModuleProxy).applyPayload("http://127.0.0.1:9999/$md5", result.payloadSize, result.headerKvs)
                    } catch (e: RemoteException) {
                        reportError(6, e.message ?: "")
                    }
                }
            } catch (e: Throwable) {
                // When the engine reports an update already waiting for reboot, it resumes and
                // retries applyPayload once. If resuming throws, or on any other error, the trace
                // is printed and stop ends the session.
                if (e.message!!.contains("An update already applied, waiting for reboot")) {
                    try {
                        engine.resumeAnyAction()
                        val service = engine.service as IUpdateEngineModule?
                        if (service == null || !ServiceProxy.isVersionAtLeast(91)) return
                        try {
                            (service as UpdateEngineModuleProxy).applyPayload("http://127.0.0.1:9999/$md5", result.payloadSize, result.headerKvs)
                        } catch (e2: RemoteException) {
                            reportError(6, e2.message ?: "")
                        }
                        return
                    } catch (e1: Throwable) {
                        e1.printStackTrace()
                    }
                }
                e.printStackTrace()
                stop()
            }
        }
    }

    @JvmField
    var inputStream: InputStream? = null
}
