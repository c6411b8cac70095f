package handler

import app.binding.ParcelDecoder
import core.AppRuntime

/** Told by AppRuntime when the application is attached; kind tells the two listeners apart in the log. */
class AppListener(@JvmField val kind: Int) {
    fun onAttached(runtime: AppRuntime) {
        if (ParcelDecoder.isLogEnabled()) {
            ParcelDecoder.logWarning("AppRuntime", null, "attached[$kind]: ${runtime.app}", null)
        }
    }
}
