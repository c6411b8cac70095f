package services

import app.job.CancellableTask
import app.pkg3.PkgManager

/** Work ServerApp posts on the runtime's loop for a module, picked by kind: 5 starts the package manager's collect pass. */
class ServiceAction(@JvmField val target: Any, @JvmField val kind: Int) : CancellableTask() {
    override fun execute() {
        when (kind) {
            5 -> (target as PkgManager).startCollect()
        }
    }
}
