package version

import app.dispatch.DispatchConfigStore

/** The version manager: the dispatch module that holds the release versions of the screens. */
object Versions {
    @JvmStatic
    fun manager(): DispatchConfigStore = DispatchConfigStore.get()
}
