/*
 * Holds one high-performance Wi-Fi lock under the fixed tag "screen-off-wake-keeper". The lock is
 * created and acquired on the first acquire call, while later calls only log an error and return.
 * The holder is synchronized per instance, and the single instance comes from the lazy FACTORY.
 */
package app.core

import android.content.Context
import android.net.wifi.WifiManager
import app.binding.ParcelDecoder
import app.runtime.AppGlobals
import java.util.HashSet

class WifiLockHolder {
    var wifiLock: WifiManager.WifiLock? = null
    val holders: MutableSet<String> = HashSet()
    val wifiManager: WifiManager

    init {
        wifiManager =
            AppGlobals.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE) as WifiManager
    }

    @Synchronized
    fun acquire() {
        val tag = "screen-off-wake-keeper"
        if (holders.contains(tag)) {
            val e = "already hold for $tag"
            if (ParcelDecoder.isLogEnabled()) {
                ParcelDecoder.onLogError("WifiLockHolder", null, e, null)
            }
            return
        }
        val e = "acquire for $tag, holders: $holders"
        if (ParcelDecoder.isLogEnabled()) {
            ParcelDecoder.onLogWarning("WifiLockHolder", null, e, null)
        }
        holders.add(tag)
        if (wifiLock == null) {
            if (ParcelDecoder.isLogEnabled()) {
                ParcelDecoder.onLogWarning(
                    "WifiLockHolder",
                    null,
                    "acquire system wifi wakelock",
                    null
                )
            }
            val lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "acmeserver:wifi-holder")
            // Without reference counting, a single release call drops the lock no matter how many
            // times acquire was called on it.
            lock.setReferenceCounted(false)
            lock.acquire()
            wifiLock = lock
        }
    }

    companion object {
        @JvmField
        val FACTORY = lazy { WifiLockHolder() }

        @JvmStatic
        val instance: WifiLockHolder
            get() = FACTORY.value
    }
}
