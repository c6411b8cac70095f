/*
 * Adapts ConfigListener callbacks to one receiver chosen by kind, casting target to the type that
 * kind expects, so a target of another type throws ClassCastException on first dispatch. Kinds 0
 * to 3 act on local objects. Any other kind broadcasts over the callback list of a ScreenService2
 * and reaches only callbacks registered with a cookie version of 2 or more. Key/info pairs are
 * delivered only on that broadcast path; kinds 0 to 3 drop them.
 */
package app.core

import android.os.RemoteException
import app.screen.ScreenCallback
import app.screen3.CallbackCookie
import app.screen3.ScreenService2
import app.pkg2.AppUtils
import app.shared.ScreenInstances
import monitor.UrgentManager
import com.dorsazo.data.ConfigInfo
import com.dorsazo.server.monitor.ActivityError
import com.dorsazo.server.monitor.ActivityUrgent

// kind selects which type of target receives the config
class ConfigDispatcher(val kind: Int, val target: Any) : ConfigListener {

    override fun onConfigChanged(config: ConfigInfo) = dispatch(config)

    override fun onConfigExtraInfo(key: String, info: String) = dispatchKeyInfo(key, info)


    fun dispatch(config: ConfigInfo) {
        val receiver = target
        when (kind) {
            // The config itself is unused here: the bind flag is reread from the current screen
            // info and pushed again, and a missing screen info counts as unbound.
            0 -> {
                val info = ScreenInstances.screenManager().screenInfo()
                val bind = info?.bind ?: false
                (receiver as YumStmManager).updateBind(bind, false)
            }
            1 -> { (receiver as ActivityError).applyConfig(config) }
            2 -> { (receiver as ActivityUrgent).applyConfig(config) }
            3 -> {
                val urgent = receiver as UrgentManager
                urgent.refreshUrgentFiles(config)
                // A missing urgent_play_flag entry or enable key yields 0, which switches urgent
                // mode off; only exactly 1 switches it on.
                val JSONObject = config.get("urgent_play_flag")

                val enable = JSONObject?.getInt("enable") ?: 0
                if (enable == 1) {
                    urgent.setUrgentMode(true)
                } else {
                    urgent.setUrgentMode(false)
                }
            }
            else -> {
                // Each callback is guarded separately so a RemoteException from one client does
                // not stop delivery to the rest; finishBroadcast must follow beginBroadcast before
                // the list can be broadcast again.
                AppUtils.assertMainThread()
                val service = receiver as ScreenService2
                val callbackList = service.callbacks
                val mCallback = callbackList.beginBroadcast()
                for (i in 0 until mCallback) {
                    try {
                        val item = callbackList.getBroadcastItem(i)
                        val cookieObj = callbackList.getBroadcastCookie(i)
                        val callback = item as ScreenCallback
                        val cookie = cookieObj as CallbackCookie
                        // Clients registered with an older cookie version, such as 1, are skipped
                        // without notice.
                        if (cookie.version >= 2) {
                            callback.sendConfig(config)
                        }
                    } catch (e: RemoteException) {
                    }
                }
                callbackList.finishBroadcast()
            }
        }
    }

    fun dispatchKeyInfo(key: String, info: String) {
        when (kind) {
            0 -> {}
            1 -> {}
            2 -> {}
            3 -> {}
            else -> {
                AppUtils.assertMainThread()
                val service = target as ScreenService2
                val callbackList = service.callbacks
                val beginBroadcast = callbackList.beginBroadcast()
                for (i in 0 until beginBroadcast) {
                    try {
                        val item = callbackList.getBroadcastItem(i)
                        val cookieObj = callbackList.getBroadcastCookie(i)
                        val callback = item as ScreenCallback
                        val cookie = cookieObj as CallbackCookie
                        if (cookie.version >= 2) {
                            callback.sendPair(key, info)
                        }
                    } catch (e: RemoteException) {
                    }
                }
                callbackList.finishBroadcast()
            }
        }
    }
}
