/*
 * Serves EnvSwitchManager as both its download listener and its install listener. Download
 * callbacks log and relay progress as "downloading" status. On finish, the file path goes into
 * upgradeInfo, and PackageInstaller starts with the manager's installListener if a switch is still
 * active. Download errors and install failures end the switch through reportError with a code, and
 * install messages are relayed as "installing".
 */
package app.pkg3

import ashy.earl.downloader.data.Resource
import app.downloader.tasks.DownloadListener
import app.downloader.tasks.HttpStatusException
import app.downloader.tasks.Md5MismatchException
import app.downloader.tasks.Request
import app.job.MarkTracker
import app.binding.ParcelDecoder
import java.io.IOException

class InstallListener(
    @JvmField val manager: EnvSwitchManager,
) : DownloadListener, InstallListener2 {
    override fun onStart(request: Request) {
        val msg = "onStart: $request"
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logWarning("EnvSwitch", null, msg, null)
        }
    }

    override fun onProgress(request: Request, current: Long, total: Long) {
        val msg = "onProgress: $request, $current/$total"
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logWarning("EnvSwitch", null, msg, null)
        }
        // Desc is "current/total", for example "1024/4096".
        manager.broadcastStatus("downloading", "$current/$total")
    }

    override fun onFinish(request: Request, resource: Resource, tracker: MarkTracker) {
        val msg = "onFinish: $request"
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logWarning("EnvSwitch", null, msg, null)
        }
        // After a cancel, upgradeInfo is null and env empty, so no path is set and no install
        // starts.
        manager.upgradeInfo?.path = resource.path
        if (manager.env.isNotEmpty()) {
            manager.broadcastStatus("installing", "")
            val mgr = manager
            val installer = PackageInstaller(mgr.upgradeInfo!!, mgr.installListener)
            mgr.installTask = installer
            installer.start()
        }
    }

    override fun onError(
        request: Request, error: IOException, multiThread: Boolean, tracker: MarkTracker,
    ) {
        val msg = "onError: $request"
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logWarning("EnvSwitch", error, msg, null)
        }
        when {
            // A checksum mismatch is reported as error-rom-broken, an HTTP status error as
            // error-api, and anything else as error-unknow.
            error is Md5MismatchException ->
                manager.reportError("rom-broken", error.message ?: "")
            error is HttpStatusException ->
                manager.reportError("api", error.message ?: "")
            else ->
                manager.reportError("unknow", error.message ?: "")
        }
    }

    override fun onSuccess() {
        // A success callback is treated as an error while installing a ROM and ends the switch
        // with error-unknow.
        manager.reportError("unknow", "Should not in install-ok-when-install-rom")
    }

    override fun onFailure(e: InstallException) {
        e.printStackTrace()
        val mgr = manager
        // A null installTask means the switch was cancelled or already failed, so the failure is
        // ignored. Clearing it before reporting keeps a second failure from being reported again.
        if (mgr.installTask == null) {
            return
        }
        mgr.installTask = null
        mgr.reportError("install", e.message ?: "")
    }

    override fun onStatus(msg: String) {
        val mgr = manager
        if (mgr.installTask == null) {
            return
        }
        // Also ignored once installTask is cleared, so late messages from a cancelled install are
        // not relayed.
        mgr.broadcastStatus("installing", msg)
    }
}
