package app.pkg3

import java.io.IOException

/**
 * An IOException for install failures. fatal defaults to false and the message defaults to empty.
 */
class InstallException(
    msg: String = "",
    @JvmField val fatal: Boolean = false,
    cause: Throwable? = null,
) : IOException(msg, cause)
