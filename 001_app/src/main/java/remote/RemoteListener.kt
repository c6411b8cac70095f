package remote

import app.binding.ParcelDecoder

/** Logs the events the remote client's callback hands on. */
class RemoteListener {
    fun onEvent(event: String) {
        ParcelDecoder.logWarning("remote", null, "event: $event", null)
    }
}
