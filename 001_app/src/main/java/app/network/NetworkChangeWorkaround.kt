/*
 * Detects connectivity changes that arrived without a system broadcast and, on some device models,
 * replays them. A check runs on the main scope after a delay and compares the
 * ConnectivityManager's active network with the state held by the Broadcaster. While no network is
 * present, the check reschedules itself every 30 seconds. The single checkTask field holds
 * whichever check is pending.
 */
package app.network

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import app.binding.ParcelDecoder
import app.job.CancellableTask
import app.job.FunctionTask
import app.pkg2.Broadcaster
import app.runtime.AppGlobals

object NetworkChangeWorkaround {

    /**
     * Pending delayed check, set to null when it runs so a later cancel does not target a finished
     * task.
     */
    private var checkTask: CancellableTask? = null

    private val networkState = Broadcaster.getInstance()

    private val connectivityManager: ConnectivityManager by lazy {
        AppGlobals.getConnectivityManager()
    }

    fun scheduleNetworkCheck() {
        // Cancelling first collapses rapid calls into one check, 500 ms after the last call.
        checkTask?.cancel()

        val task = FunctionTask(::checkNetworkChange)

        AppGlobals.getMainScope().postDelayed(task, 500)

        checkTask = task
    }

    // Compares the current connectivity with the last known state and mocks the
    // self network check broadcast when the change went unnoticed.
    fun checkNetworkChange() {
        checkTask = null
        val cm = connectivityManager
        val info = cm.activeNetworkInfo
        val hasNetwork = info != null
        var type = ""
        var name = ""
        if (hasNetwork) {
            type = info!!.typeName
            name = info.extraInfo ?: ""
        }
        val strObj = networkState
        val waStrAray = type
        val waStrObj = name

        // A difference in presence, type or name counts as a missed change.
        if (hasNetwork != strObj.hasNetwork()
            || waStrAray != strObj.networkType()
            || waStrObj != strObj.networkName()
        ) {
            val message = "NetworkChangeWorkaround~ Network changed[" +
                    "hasNetwork: " + hasNetwork + " vs " + strObj.hasNetwork() +
                    ", type: " + waStrAray + " vs " + strObj.networkType() +
                    ", name:" + waStrObj + " vs " + strObj.networkName() +
                    "], without CONNECTIVITY_ACTION broadcast, mock it!"
            if (ParcelDecoder.isLoggable()) {
                ParcelDecoder.logError(
                    "workaround",
                    null,
                    message,
                    null
                )
            }
            // Only models whose name starts with one of these prefixes get the replayed
            // broadcasts; others only log.
            if (Build.MODEL?.let {
                it.startsWith("st-tx3288-") ||
                it.startsWith("st-S700-")
            } == true) {
                // Sending under the Broadcaster's monitor serializes it with other code
                // synchronized on that object.
                synchronized(strObj) {
                    strObj.context.sendBroadcast(Intent(AppGlobals.getPackageName() + ".action_self_network_check"))
                }
                AppGlobals.getApiScope().post(
                    FunctionTask {
                        networkState.sendNuclearBroadcast()
                    })
            }
        }

        // Without a network, check again later
        if (!hasNetwork) {
            // Polling continues every 30 seconds until a network appears, and storing the task
            // lets scheduleNetworkCheck cancel it.
            val taskA = FunctionTask(::checkNetworkChange)
            AppGlobals.getMainScope().postDelayed(taskA, 30 * 1000L)
            checkTask = taskA
        }
    }
}
