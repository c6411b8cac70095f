package monitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import app.binding.ParcelDecoder
import app.runtime.AppGlobals

/** Logs the wifi state on WIFI_STATE_CHANGED and when asked (TaskInvoker kinds 15/16). */
class WifiStateReceiver : BroadcastReceiver() {
    @JvmField
    var lastState = WifiManager.WIFI_STATE_UNKNOWN

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == WifiManager.WIFI_STATE_CHANGED_ACTION) checkState(this)
    }

    companion object {
        @JvmStatic
        fun checkState(receiver: WifiStateReceiver) {
            val wm = AppGlobals.getAppContext().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager? ?: return
            val state = wm.wifiState
            if (state != receiver.lastState) {
                ParcelDecoder.logWarning("WifiState", "wifi state ${receiver.lastState} -> $state")
                receiver.lastState = state
            }
        }
    }
}
