package app.screen3

/** Where the schedules read the screen text from (the one ScreenManager keeps). */
object ScreenStore {
    @JvmStatic
    val instance: ScreenStore get() = this

    fun getSavedOnoffs(): String? = ScreenManager.instance.screenString
}
