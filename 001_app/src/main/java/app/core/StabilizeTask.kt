package app.core

import adb.RuntimeModule
import android.os.Build
import app.binding.ParcelDecoder

/**
 * Work that needs the privileged shell, queued with ValbeRenClient.runWhenConnected:
 * 2 brings the error UI (ActivityError) back to the front after another app covered it,
 * 3 does the same for the urgent UI (ActivityUrgent),
 * 4 sets an implausible system clock back to the build time, a floor the NTP sync then corrects.
 */
class StabilizeTask(@JvmField val kind: Int) : Runnable {
    override fun run() {
        val shell = RuntimeModule.getInstance()
        when (kind) {
            2 -> shell.runShellCommand("am start -n com.dorsazo.server/.monitor.ActivityError -f 0x10000000")
            3 -> shell.runShellCommand("am start -n com.dorsazo.server/.monitor.ActivityUrgent -f 0x10000000")
            4 -> {
                val seconds = Build.TIME / 1000
                val ret = shell.runShellCommand("date @$seconds")
                if (ParcelDecoder.isLogEnabled()) {
                    ParcelDecoder.logWarning("ntp", null, "NtpManager~ clock reset to build time: $ret", null)
                }
            }
            else -> throw IllegalStateException("unknown stabilize task $kind")
        }
    }
}
