package app.time

/**
 * The difference between the server's clock and this device's (ms), added to the local time of
 * signed requests' Date header. 0 until someone learns the server's time.
 */
object ClockSkew {
    @JvmField
    @Volatile
    var offset: Long = 0L
}
