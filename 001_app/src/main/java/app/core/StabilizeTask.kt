package app.core

import adb.RuntimeModule
import android.os.Build
import app.binding.ParcelDecoder

/**
 * Work that needs the privileged shell, queued with ValbeRenClient.runWhenConnected:
 * 0 (WhitelistedApps): the module counts as inited once the shell is connected,
 * 2 brings the error UI (ActivityError) back to the front after another app covered it,
 * 3 does the same for the urgent UI (ActivityUrgent),
 * 4 sets an implausible system clock back to the build time, a floor the NTP sync then corrects.
 */
class StabilizeTask(@JvmField val kind: Int) : Runnable {
    /** The module the kind acts on (kind 0). */
    @JvmField
    var owner: Any? = null

    constructor(owner: Any?, kind: Int) : this(kind) {
        this.owner = owner
    }

    override fun run() {
        val shell = RuntimeModule.getInstance()
        when (kind) {
            0 -> (owner as WhitelistedApps).markInited()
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
