package app.work

import app.runtime.AppGlobals

/** Runs work on the background loop ("bg"). */
object Background {
    @JvmStatic
    fun execute(runnable: Runnable) = AppGlobals.bgLoop.execute(runnable)
}
