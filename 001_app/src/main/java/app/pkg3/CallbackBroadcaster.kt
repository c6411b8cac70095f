/*
 * Routes package change notices to a target chosen by `kind`. For kind 0, every remote callback of
 * a DeviceService gets the notice. For kind 1, a PackageReporter re-reports screen apps. Any other
 * kind notifies ScreenStateManager. Upgrade changes are delivered only for kind 0, and other kinds
 * ignore them. A RemoteException from one client is swallowed, so the remaining clients still
 * receive the call.
 */
package app.pkg3

import android.os.RemoteException
import app.data.AppInfo
import app.data.ApkInfo
import app.pkg.PkgCallbackProxy
import app.screen3.ScreenStateManager

@Suppress("UNCHECKED_CAST")
    class CallbackBroadcaster(
        @JvmField val kind: Int,
        @JvmField val target: Any,
    ) {
        @Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
        fun dispatchAppChange(listName: Int, appInfo: AppInfo, full: List<AppInfo>) {
            when (kind) {
                0 -> {
                    val svc = target as DeviceService
                    svc.callbacks.run {
                        val count = beginBroadcast()
                        for (i in 0 until count) try {
                            (getBroadcastItem(i)!! as PkgCallbackProxy).sendPackagesConfig(listName, appInfo, full)
                        } catch (e: RemoteException) {}
                        // Must close every beginBroadcast, because the callback list allows one
                        // broadcast at a time and a broadcast left open makes the next
                        // beginBroadcast fail.
                        finishBroadcast()
                    }
                }
                1 -> (target as PackageReporter).reportScreenAppsIfNeeded("package change")
                else -> ScreenStateManager.onInfoChanged(target as ScreenStateManager)
            }
        }

        @Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
        fun dispatchUpgradeChange(listName: Int, upgradeInfo: ApkInfo, full: List<ApkInfo>) {
            when (kind) {
                0 -> {
                    val svc = target as DeviceService
                    svc.callbacks.run {
                        val count = beginBroadcast()
                        for (i in 0 until count) try {
                            (getBroadcastItem(i)!! as PkgCallbackProxy).sendPackagesStatus(listName, upgradeInfo, full)
                        } catch (e: RemoteException) {}
                        finishBroadcast()
                    }
                }
            }
        }
    }
