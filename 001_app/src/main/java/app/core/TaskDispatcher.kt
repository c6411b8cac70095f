package app.core

import adb.PowerManagerModule
import app.binding.ParcelDecoder
import ipc.PowerManagerProxy

/**
 * Follow-ups that run once the privileged shell is connected (ValbeRenClient.runWhenConnected);
 * target is the object the kind names:
 * 14 (app.screen3.DeviceRotation): persist.sys.hwrotation was just changed; the display takes it
 *    only at boot, so the device is rebooted.
 */
class TaskDispatcher(@JvmField val kind: Int, @JvmField val target: Any?) : Runnable {
    override fun run() {
        when (kind) {
            14 -> {
                if (ParcelDecoder.hasLogger()) {
                    ParcelDecoder.logWarning("screen", null, "ScreenManager~ hwrotation changed, reboot to apply", null)
                }
                (PowerManagerModule.getInstance().service as PowerManagerProxy?)?.reboot()
            }
            else -> throw IllegalStateException("unknown task $kind")
        }
    }
}
