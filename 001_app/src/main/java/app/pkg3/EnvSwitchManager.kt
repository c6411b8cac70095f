/*
 * Drives one env switch end to end. switchEnv asks the server for the target env's ROM,
 * didSwitchEnv downloads it into filesDir/env-switch, and InstallListener then hands the file to
 * PackageInstaller. The fields env, apiCall, downloadTask, installTask and upgradeInfo describe
 * the single switch in progress; an empty env means idle. clearState cancels whichever stage is
 * active. Every stage change reaches clients through broadcastStatus as a status string such as
 * "request-api", "downloading", "installing" or "error-<code>". Callbacks check env before
 * continuing, so results that arrive after a cancel are dropped.
 */
package app.pkg3

import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import app.runtime.BaseModule
import app.runtime.AppGlobals
import app.callback.PolicyTask
import app.data.ApkInfo
import app.downloader.tasks.DownloadManager
import app.downloader.tasks.LoaderConfig
import app.downloader.tasks.RequestEntry
import app.binding.ParcelDecoder
import app.dispatch.CommandRouter
import app.shell.FileUploadUtils
import app.pkg.PkgCallbackProxy
import ashy.earl.common.util.ListenerList
import app.callback.ResultCallback
import app.downloader.tasks.Request
import app.netcore.NetCoreException
import com.dorsazo.data.AppUpdateInfos
import java.io.File

class EnvSwitchManager : BaseModule() {
    /**
     * Download queue whose config stores files under filesDir/env-switch.
     */
    @JvmField val downloader: DownloadManager
    @JvmField val downloadListener: InstallListener
    @JvmField val installListener: InstallListener

    /**
     * Target env of the switch in progress; empty means no switch is running.
     */
    @JvmField var env: String = ""
    @JvmField var apiCall: PolicyTask? = null
    @JvmField var downloadTask: RequestEntry? = null
    @JvmField var installTask: PackageInstaller? = null
    @JvmField var upgradeInfo: ApkInfo? = null

    // Observers whose IPkgCallback clients receive env-switch status
    @JvmField val listeners = ListenerList<EnvStatusListener>()

    init {
        val dir = File(AppGlobals.getAppContext().filesDir, "env-switch")
        val dm = DownloadManager()
        val loaderConfig = LoaderConfig(dir, "env-switch")
        dm.setConfig(loaderConfig)
        downloader = dm
        downloadListener = InstallListener(this)
        installListener = InstallListener(this)
    }

    fun clearState() {
        // Idle: returns without touching the other fields.
        if (env.isEmpty()) return
        env = ""
        upgradeInfo = null
        apiCall?.let { it.cancel(); apiCall = null }
        downloadTask?.let { downloader.cancelRequest(it); downloadTask = null }
        installTask?.let {
            // Only an installer still running is cancelled and finished as "user-cancel"; a
            // finished one is just dropped.
            if (!it.isFinished) {
                it.cancelAllTrackedTasks()
                it.finishWithDetails("user-cancel", "")
            }
            installTask = null
        }
    }

    fun reportError(code: String, desc: String) {
        // Broadcasts before clearState so the status still carries the failed env; in the other
        // order, clients would receive an empty env.
        broadcastStatus("error-$code", desc)
        clearState()
    }

    override fun init() {
        FileUploadUtils.getInstance().registerHandler(
            EnvSwitchCommand(this, arrayOf("env-switch <env>")))
        ParcelDecoder.getConfig().addListener(CommandRouter(this, 3))
    }

    fun broadcastStatus(status: String, desc: String) {
        // Each listener's service holds its own callback list, and every list gets its own
        // begin/finish broadcast.
        for (entry in listeners) {
            val currentEnv = env
            val callbacks = entry.service.callbacks
            val count = callbacks.beginBroadcast()
            for (i in 0 until count) {
                try {
                    val item = callbacks.getBroadcastItem(i)
                    val cookie = callbacks.getBroadcastCookie(i)
                    val proxy = item!! as PkgCallbackProxy
                    // Only clients registered with a cookie of at least 3 get this call
                    if ((cookie as Int) >= 3) {
                        val data = Parcel.obtain()
                        try {
                            // Hand-built one-way transaction 4 on IPkgCallback carrying env,
                            // status and desc; with FLAG_ONEWAY no reply parcel is needed, hence
                            // null.
                            data.writeInterfaceToken("com.dorsazo.module.pkg.IPkgCallback")
                            data.writeString(currentEnv)
                            data.writeString(status)
                            data.writeString(desc)
                            proxy.remote.transact(4, data, null, IBinder.FLAG_ONEWAY)
                        } finally {
                            // Recycled per client, even when transact throws.
                            data.recycle()
                        }
                    }
                } catch (e: RemoteException) { /* ignored */ }
            }
            callbacks.finishBroadcast()
        }
    }

    /**
     * An empty target cancels any switch, and a target equal to the running one is ignored.
     * Example: switching to "b" while "a" downloads cancels the download. Clients then get
     * "cancel" with an empty env, because clearState already reset it, followed by "request-api"
     * with env "b".
     */
    fun switchEnv(targetEnv: String) {
        if (targetEnv.isEmpty()) {
            clearState()
            return
        }
        if (env == targetEnv) return
        clearState()
        broadcastStatus("cancel", "")
        env = targetEnv
        broadcastStatus("request-api", "")
        apiCall = SwitchEnvRequest(targetEnv).runRequest(ResultCallback { result, error -> didSwitchEnv(result, error) })
    }

    /**
     * The switch request answered with the target env's baseline ROM: download it (then
     * InstallListener installs it), or report why not: "network" for no connection, "api" for a
     * refused request, "unknow" otherwise.
     */
    fun didSwitchEnv(result: Any?, error: Throwable?) {
        // Cleared first so a later clearState does not cancel a finished call; an empty env then
        // means the switch was cancelled and the result is discarded.
        apiCall = null
        if (env.isEmpty()) return
        if (error != null) {
            error.printStackTrace()
            val e = error as? NetCoreException
            val msg = e?.msg ?: error.toString()
            when (e?.type) {
                2, 3 -> reportError("network", msg)
                5, 6 -> reportError("api", msg)
                else -> reportError("unknow", msg)
            }
            return
        }
        val info = (result as AppUpdateInfos.RomUpdateInfo).info
        // An empty url means the server has no ROM for this env.
        if (info.url.isEmpty()) {
            reportError("api", "No rom for env $env")
            return
        }
        broadcastStatus("downloading", "0/0")
        upgradeInfo = ApkInfo(pkg = "rom", name = "rom", type = 3, url = info.url, version = info.version,
            md5 = info.md5, size = info.size, forceUpdate = true, requestBy = "env-switch")
        // The file is named after the md5, or after the version when the md5 is empty. For
        // example, version "1.2" with no md5 gives rom-1.2.
        val saveTo = File(File(AppGlobals.getAppContext().filesDir, "env-switch"), "rom-" + info.md5.ifEmpty { info.version })
        downloadTask = downloader.submitRequest(Request(info.url, saveTo, info.md5), downloadListener)
    }

    companion object {
        /**
         * Created on first use; construction also creates the download manager.
         */
        val instance: EnvSwitchManager by lazy { EnvSwitchManager() }
    }
}
