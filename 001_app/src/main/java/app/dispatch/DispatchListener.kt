package app.dispatch

import com.dorsazo.data.DispatchVersion

/**
 * Told when the dispatch version of the own screen or of a sub screen changes.
 */
interface DispatchListener {
    fun onVersionChanged(version: DispatchVersion)

    fun onSubVersionChanged(screenId: Long, version: DispatchVersion)
}
