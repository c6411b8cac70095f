package app.events

/** Progress and events of a device-side job (NetDeviceHelper, MultiDispatcher implement it). */
interface DeviceCallback {
    fun onEvent(eventType: Int, arg: Int, extra: Int, flag: Boolean)

    fun onProgress(current: Int, total: Int, extra: Int, state: Int)
}
