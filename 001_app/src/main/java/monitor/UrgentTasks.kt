package monitor

import adb.HomeResolver
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import app.binding.ParcelDecoder
import app.bridge.TaskRunner
import app.runtime.AppGlobals

/**
 * Entering urgent mode, run once the shell service is up: ActivityUrgent (a HOME activity kept
 * disabled otherwise) is enabled, so it takes over as launcher, then the listed apps are stopped and
 * it is started (TaskRunner kind 25).
 */
class EnterUrgentTask(
    val pm: PackageManager,
    val comp: ComponentName,
    val homeResolver: HomeResolver,
    val manager: UrgentManager,
    val kind: Int,
) : Runnable {
    override fun run() {
        pm.setComponentEnabledSetting(comp, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
        if (ParcelDecoder.isLogEnabled()) {
            ParcelDecoder.logDebug("UrgentManager", null, "enter urgent: $comp enabled", null)
        }
        TaskRunner(25, manager).invoke()
    }
}

/**
 * Leaving urgent mode: ActivityUrgent is disabled again (which closes it) and the usual launcher is
 * brought up.
 */
class LeaveUrgentTask(
    val manager: UrgentManager,
    val pm: PackageManager,
    val comp: ComponentName,
    val kind: Int,
) : Runnable {
    override fun run() {
        pm.setComponentEnabledSetting(comp, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        if (ParcelDecoder.isLogEnabled()) {
            ParcelDecoder.logDebug("UrgentManager", null, "leave urgent: $comp disabled", null)
        }
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            AppGlobals.getAppContext().startActivity(home)
        } catch (e: Throwable) {
            ParcelDecoder.logWarning("UrgentManager", "start home failed: $e")
        }
    }
}
