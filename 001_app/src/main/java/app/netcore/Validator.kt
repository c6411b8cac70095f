package app.netcore

/**
 * Asked before every cloud call; may block the calling thread while calls of [method] must wait
 * (see [NetCoreWaiter]).
 */
interface Validator {
    @Throws(InterruptedException::class)
    fun validate(method: String)
}
