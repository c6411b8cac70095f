package message

import app.binding.ParcelDecoder

/**
 * Takes messages of the message protocol that no other handler consumed: they are logged.
 */
class MessageClient {
    companion object {
        @JvmStatic
        fun onMessage(message: Any?) {
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logWarning("message", null, "MessageClient~ onMessage: $message", null)
            }
        }
    }
}
