package app.shared

import app.screen3.ScreenManager

/** The screen manager as other modules reach it. */
object ScreenInstances {
    @JvmStatic
    fun screenManager(): ScreenManager = ScreenManager.instance
}
