package app.core

import adb.ModuleUpdater
import adb.ValbeRenClient
import com.dorsazo.server.monitor.ActivityError
import com.dorsazo.server.monitor.ActivityPowerOff
import monitor.PackageDamageChecker
import monitor.ShowTopModelInit
import monitor.UrgentManager

/**
 * One Runnable for several owners; kind fixes the owner's type (a mismatch throws
 * ClassCastException):
 * 0 PkgVerifier: re-applies the verifier settings once the shell is connected (verify enabled);
 * 2 ActivityError: shows the device info once the screen is ready;
 * 3 ActivityPowerOff: one count-down tick;
 * 5 ShowTopModelInit: its background setup;
 * 6 PackageDamageChecker: re-checks after the watched package's uid lock changed;
 * 8 UrgentManager: re-applies the urgent mode once the shell is connected;
 * 9 ValbeRenClient: on each shell connect, installs the shell module bundled in the assets when it
 *   is newer than the service's (ModuleUpdater), one update at a time;
 * 10 adb.ValueListener: the shell action succeeded (ActionCallback code 1).
 */
class BackgroundTask(@JvmField val kind: Int, @JvmField val owner: Any) : Runnable {
    override fun run() {
        when (kind) {
            0 -> (owner as PkgVerifier).applySettings()
            2 -> (owner as ActivityError).showDeviceInfo()
            3 -> (owner as ActivityPowerOff).countDownTick()
            5 -> (owner as ShowTopModelInit).setupInBackground()
            6 -> (owner as PackageDamageChecker).recheck("uid-lock")
            8 -> (owner as UrgentManager).onShellConnected()
            9 -> {
                val client = owner as ValbeRenClient
                val start = synchronized(client) {
                    if (client.updating) false else {
                        client.updating = true
                        true
                    }
                }
                if (start) ModuleUpdater(client).start()
            }
            10 -> (owner as adb.ValueListener).onReady()
            else -> throw IllegalStateException("unknown background task $kind")
        }
    }
}
