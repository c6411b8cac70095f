package monitor

import app.range.RangedValues
import kotlinx.serialization.Serializable

/**
 * A range from limitStart to limitEnd with nested configs as its values; every instance has
 * priority 0.
 */
@Serializable
data class BrightnessConfig(override val limitStart: Long = 0, override val limitEnd: Long = 0, val fixed: Int = 0, val mode: String = "every-day", val configs: List<BrightnessConfig> = listOf()) :
    RangedValues<BrightnessConfig> {
    /**
     * Omits mode, which stays "every-day".
     */
    constructor(limitStart: Long, limitEnd: Long, fixed: Int, configs: List<BrightnessConfig>) : this(limitStart, limitEnd, fixed, "every-day", configs)

    companion object {
        val DEFAULT = BrightnessConfig()
    }

    override val values: List<BrightnessConfig>
        get() = configs
    override val priority: Int
        get() = 0
}
