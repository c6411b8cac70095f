package app.core2

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.runtime.AppGlobals

/**
 * The device's network state as requests to the cloud need it.
 */
class DeviceState private constructor() {
    /** True when a network with internet access is up. */
    fun isActivated(): Boolean {
        val cm = AppGlobals.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    companion object {
        private val instance = DeviceState()

        @JvmStatic
        fun get(): DeviceState = instance
    }
}
