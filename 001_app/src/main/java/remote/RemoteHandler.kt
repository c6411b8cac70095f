package remote

import app.binding.ParcelDecoder

/** Told when the remote watcher starts. */
class RemoteHandler {
    fun onStart(watcher: RemoteWatcher) {
        ParcelDecoder.logWarning("remote", null, "watcher started: $watcher", null)
    }
}
