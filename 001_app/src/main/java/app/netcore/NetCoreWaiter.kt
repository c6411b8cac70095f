package app.netcore

/**
 * Implementation of [Validator] that **blocks** the calling thread while [NetCore.isMethodAllowed]
 * reports `true` for the given method, checking again at least every ten minutes.
 *
 * @property netCore The [NetCore] instance to check.
 */
class NetCoreWaiter(
    private val netCore: NetCore
) : Validator {
    val lock = Object()

    @Throws(InterruptedException::class)
    override fun validate(method: String) {
        while (netCore.isMethodAllowed(method)) {
            synchronized(lock) {
                @Suppress("NewApi")
                lock.wait(10 * 60_000)
            }
        }
    }
}
