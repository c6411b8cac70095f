package app.power

/**
 * Power-related switches shared across modules: screenOffFallback is set when on/off runs on the
 * screen-off fallback (ScreenOnOff), i.e. the device does not really power off.
 */
class PowerState private constructor() {
    @Volatile
    @JvmField
    var screenOffFallback = false

    companion object {
        private val instance = PowerState()

        @JvmStatic
        fun get(): PowerState = instance
    }
}
