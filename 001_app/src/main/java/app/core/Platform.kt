package app.core

import app.binding.ParcelDecoder

/** The logging facade under the name the console's file handlers use. */
object Platform {
    @JvmStatic
    fun isLogEnabled(): Boolean = ParcelDecoder.isLogEnabled()

    @JvmStatic
    fun log(tag: String?, throwable: Throwable?, message: String, args: Any?) =
        ParcelDecoder.logWarning(tag, throwable, message, args)
}
