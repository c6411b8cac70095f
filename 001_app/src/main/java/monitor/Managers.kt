package monitor

import app.pkg3.PkgManager

/** The package manager, as the start names it. */
object Managers {
    @JvmStatic
    fun packageManager(): PkgManager = PkgManager.getInstance()
}
