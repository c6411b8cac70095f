/*
 * Receives results for a PkgManager owner in two roles: AB install state changes, and network
 * results routed by the kind given at construction (0 for ROM update info, 1 for the white list,
 * anything else for app update info). State changes become app states for the package in
 * owner.installState, and some errors are retried after 10000 ms on mainScope. Each network
 * handler first clears the owner's matching job field, then logs and stops on error. Otherwise it
 * stores the value on the owner, persists it through serverApi, rechecks and calls startCollect.
 * The ROM handler does this for every accepted response; the other two do it only when the value
 * changed.
 */
package app.pkg3

import app.callback.ResultCallback
import app.data.ApkInfo
import app.job.FunctionTask
import app.netcore.NetCoreException as NetworkingException
import app.runtime.mainScope
import app.util.StringFormat
import android.util.Log
import com.dorsazo.data.AppUpdateInfos
import com.dorsazo.data.AppUpdateInfos.RomUpdateInfo
import com.dorsazo.data.AppWhiteList

class PackageManagerCallback(private val owner: PkgManager, private val kind: Int) : ResultCallback, AbStateListener {
    override fun onAbStateChanged(state: Int, errorCode: Int, info: String) {
        Log.w("PkgManager", StringBuilder().append("abStateChanged, state: ").append(StringFormat.stateName(state))
                .append(", info: ").append(info).append(", error:").append(errorCode).toString())
        val pkg = owner.installState
        // With no install in progress, state changes are only logged.
        if (pkg == ApkInfo.EMPTY) {
            // nothing to do
            return
        }
        // States outside 1 to 9 change nothing.
        when (state) {
            1, 2, 3 -> {
                owner.updateAppState(2, pkg.packageName, info)
            }
            4, 5 -> {
                owner.updateAppState(6, pkg.packageName, "ab installed, finalizing $info")
            }
            6 -> {
                owner.updateAppState(8, pkg.packageName, "installed need reboot")
                owner.abInstalledToReboot2()
                owner.cancelAbInstall()
            }
            7 -> {
                // Timer and installer are stopped and cleared first, so a retry starts from a
                // fresh scheduleAbInstall.
                owner.updateAppState(7, pkg.packageName, info)
                owner.abTimer?.cancel()
                owner.abTimer = null
                owner.abInstaller?.stop()
                owner.abInstaller = null
                // retry the ab install later for these error codes
                if (errorCode == 9) {
                    // Error 9 always retries after 10000 ms, and the pending task is kept in
                    // abTimer so the next state 7 can cancel it.
                    FunctionTask(owner::scheduleAbInstall).also { mainScope.postDelayed(it, 10000) }.also { owner.abTimer = it }
                    return
                } else if (errorCode == 29) {
                    if (owner.reportLevel > 0) {
                        owner.reportLevel--
                        FunctionTask(owner::scheduleAbInstall).also { mainScope.postDelayed(it, 10000) }.also { owner.abTimer = it }
                        return
                    }
                }
                owner.cancelAbInstall()
            }
            // These states are marked as state 7 and cancelled, with no retry.
            8, 9 -> {
                owner.updateAppState(7, pkg.packageName, info)
                owner.cancelAbInstall()
            }
        }
    }

    /**
     * A result or error of any other type makes the cast throw ClassCastException; null passes
     * through.
     */
    override fun onResult(result: Any?, error: Throwable?) {
        when (kind) {
            0 -> didCheckRomUpdate(result as RomUpdateInfo?, error as NetworkingException?)
            1 -> didCheckWhiteList(result as AppWhiteList?, error as NetworkingException?)
            else -> didCheckApiInternal(result as AppUpdateInfos?, error as NetworkingException?)
        }
    }

    // app api
    private fun didCheckApiInternal(infos: AppUpdateInfos?, error: NetworkingException?) {
        // The job reference is cleared on every outcome, success or error.
        owner.downloadJob = null
        if (error != null) {
            Log.e("package", "PkgManager~ didCheckApi error", error)
            return
        }
        // Compared with equals; a null result is stored in memory as AppUpdateInfos.empty.
        if (owner.appUpdateInfos != infos) {
            val updateInfos = infos ?: AppUpdateInfos.empty
            owner.appUpdateInfos = updateInfos
            val prefs = owner.serverApi
            prefs.put("pkg_app_update_infos", prefs.encoder(AppUpdateInfos.serializer()), updateInfos)
            Log.w("package", "PkgManager~ App update info changed:${infos}")
            owner.recheckApkUpdate("recheck")
            owner.startCollect()
        }
    }

    // rom update
    private fun didCheckRomUpdate(updateInfos: RomUpdateInfo?, error: NetworkingException?) {
        owner.romCheckJob = null
        if (error != null) {
            Log.e("package", "PkgManager~ didCheckRomUpdate error", error)
        } else {
            if (updateInfos != null) {
                // A response for other hardware is dropped, and the software must also match
                // unless skipSoftware is set. A null response skips both checks and resets the
                // info to empty.
                val hasTarget = PkgManager.matchInfo(updateInfos.hardware, PkgManager.HARDWARE_INFO)
                if (hasTarget) {
                    val skipSoftware = updateInfos.info.skipSoftware
                    if (!skipSoftware && !PkgManager.matchInfo(updateInfos.software, PkgManager.SOFTWARE_INFO)) {
                        Log.v("PkgManager", "Wrong rom software info: ${updateInfos.software} vs ${PkgManager.SOFTWARE_INFO}")
                        return
                    }
                } else {
                    Log.v("PkgManager", "Wrong rom hardware info: ${updateInfos.hardware} vs ${PkgManager.HARDWARE_INFO}")
                    return
                }
            }
            val info = updateInfos ?: RomUpdateInfo.empty
            owner.romUpdateInfo = info
            // Resets the error-29 retry allowance used in onAbStateChanged.
            owner.reportLevel = 1

            val prefs = owner.serverApi
            // Persists updateInfos as received, which may be null, while memory holds the empty
            // fallback.
            prefs.put("pkg_rom_update_infos2", prefs.encoder(RomUpdateInfo.serializer()), updateInfos)

            Log.w("package", "PkgManager~ Rom update info changed:${updateInfos}")
            // With no change check here, every accepted response triggers a recheck and
            // startCollect.
            owner.recheckRomUpdate("recheck")
            owner.startCollect()
            if (updateInfos?.info?.unbind == true) {
                owner.mReporter.reportScreenEvent("UnbindUpdate", "Got unbind rom update")
            }
        }
    }

    // white list
    private fun didCheckWhiteList(appWhiteList: AppWhiteList?, error: NetworkingException?) {
        owner.whiteListJob = null
        if (error != null) {
            Log.e("package", "PkgManager~ didCheckWhiteList error", error)
        } else {
            // Compared with equals, so an unchanged list causes no write or recheck.
            if (owner.whiteList != appWhiteList) {
                owner.whiteList = appWhiteList ?: AppWhiteList.EMPTY
                Log.w("package", "PkgManager~ white list changed：$appWhiteList")

                val prefs = owner.serverApi
                // Persists the list as received, possibly null, while memory holds
                // AppWhiteList.EMPTY instead.
                prefs.put("pkg_white_list", prefs.encoder(AppWhiteList.serializer()), appWhiteList)

                owner.recheckWhiteList("recheck")
                owner.startCollect()
            }
        }
    }
}
