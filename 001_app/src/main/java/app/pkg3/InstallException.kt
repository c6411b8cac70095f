package app.pkg3

import java.io.IOException

/**
 * An IOException for install failures, with a code: 3 the file could not be prepared, 4 a same or
 * newer version is already installed (fatal: retrying can't help), 6 any other failure.
 */
class InstallException(
    @JvmField val code: Int,
    msg: String?,
    cause: Throwable?,
) : IOException(msg, cause) {
    val isFatal: Boolean
        get() = code == 4

    @JvmField val fatal: Boolean = code == 4
}
