package provider

import app.screen2.ScreenClient

/** The screen client the server's own activities read the screen through. */
object ScreenClientProvider {
    @JvmStatic
    fun get(): ScreenClient = ScreenClient.instance
}
