package access

import app.screen3.ScreenManager

/** The screen manager, as the start names it. */
object Accessors {
    @JvmStatic
    fun screenManager(): ScreenManager = ScreenManager.get()
}
