package app.net2

import java.io.Closeable

/** Holds a stream that NetDeviceHelper.validateAndClose closes once. */
class Person {
    @JvmField
    var stream: Closeable? = null
}
