package app.dispatch

import com.dorsazo.data.DispatchVersion

/**
 * Passes dispatch version changes on to the remote clients of the dispatch module: the own
 * screen's version through [onVersionsChanged], any screen's through [notifyCallbacksWithVersion].
 */
interface VersionCallback {
    fun notifyCallbacksWithVersion(id: Long, version: DispatchVersion?)

    fun onVersionsChanged(version: DispatchVersion)
}
