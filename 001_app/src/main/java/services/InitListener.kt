package services

import app.binding.ParcelDecoder

/** Run once the module it is added to is inited; kind 0 (the core module) logs the start's progress. */
class InitListener(@JvmField val kind: Int, @JvmField val target: Any?) : Runnable {
    override fun run() {
        when (kind) {
            0 -> ParcelDecoder.logWarning("app", null, "core module inited: $target", null)
        }
    }
}
