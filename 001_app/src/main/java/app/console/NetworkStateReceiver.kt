package app.console

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import app.binding.ParcelDecoder as Logger

/**
 * Appends each network state change after the first to owner.pendingConfigs.
 */
class NetworkStateReceiver(val owner: WifiConfigCmdHandler) : BroadcastReceiver() {

    // The first broadcast reflects the current state, not a change
    var ignoreFirst = true

    override fun onReceive(context: Context?, intent: Intent) {
        // A broadcast without NetworkInfo is ignored and does not use up ignoreFirst.
        val networkInfo = intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO) ?: return
        val detailedState = networkInfo.detailedState
        val message = "network changed: $detailedState -> $networkInfo"
        if (Logger.isDebugEnabled()) {
            Logger.log("dd", null, message, null)
        }
        // The debug log above runs even for the skipped broadcast.
        if (ignoreFirst) {
            ignoreFirst = false
            return
        }
        owner.pendingConfigs.add(LogEntry("connect state change: $detailedState"))
        // Only these three states call registerStateReceiver(null). Intermediate states just add a
        // log entry.
        if (detailedState == NetworkInfo.DetailedState.CONNECTED ||
            detailedState == NetworkInfo.DetailedState.BLOCKED ||
            detailedState == NetworkInfo.DetailedState.FAILED
        ) {
            owner.registerStateReceiver(null)
        }
    }

}
