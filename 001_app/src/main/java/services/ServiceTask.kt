package services

import android.provider.Settings
import app.job.CancellableTask
import app.runtime.AppGlobals

/** Work posted on the runtime's loop, picked by kind: 2 writes value as the env override ("" clears it). */
class ServiceTask(@JvmField val value: String, @JvmField val kind: Int) : CancellableTask() {
    override fun execute() {
        when (kind) {
            2 -> Settings.System.putString(AppGlobals.getAppContext().contentResolver, "dorsazo_env", value)
        }
    }
}
