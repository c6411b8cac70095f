/*
 * Serializable brightness settings: a limit window, a fixed value, a mode that defaults to
 * every-day, and nested configs; values returns configs and priority is always 0.
 */
package monitor

import app.range.RangedValues
import kotlinx.serialization.Serializable

@Serializable
data class BrightnessConfig(val limitStart: Long = 0, val limitEnd: Long = 0, val fixed: Int = 0, val mode: String = "every-day", val configs: List<BrightnessConfig> = listOf()) {
    constructor(limitStart: Long, limitEnd: Long, fixed: Int, configs: List<BrightnessConfig>) : this(limitStart, limitEnd, fixed, "every-day", configs)

    companion object {
        val DEFAULT = BrightnessConfig()
    }

    val values: List<BrightnessConfig>
        get() = configs
    val priority: Int
        get() = 0
}
