package app.netcore2

import android.os.Build
import app.status.MacStatus

/**
 * The device's state as the wifi MAC check sees it: whether the device id needs the real MAC,
 * and the result of the last MAC read (WifiMacFetcher).
 */
class DeviceState private constructor() {
    /** The last MAC check's result; null until WifiMacFetcher has read the MAC once. */
    @Volatile
    var macStatus: MacStatus? = null
        private set

    /** Emulators have no real wifi MAC, so only real hardware waits for one. */
    fun needRealMac(): Boolean = Build.HARDWARE != "goldfish" && Build.HARDWARE != "ranchu"

    fun updateMacStatus(status: MacStatus) {
        macStatus = status
    }

    companion object {
        @JvmStatic
        val inst: DeviceState by lazy { DeviceState() }
    }
}
