package app.netcore

/** Where netcore's own log lines go (see NetDeviceHelper.logNetcore). */
interface NetCoreLogger {
    fun logNetcore(message: String)
}
