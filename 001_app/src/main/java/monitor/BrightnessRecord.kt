/*
 * A serializable record of one brightness value, when it was set and why.
 */
package monitor

import kotlinx.serialization.Serializable

@Serializable
data class BrightnessRecord(
    val time: Long = 0,
    val bright: Int = 0,
    val reason: String = "",
) {
    override fun toString(): String = "Record(time=$time, bright=$bright, reason=$reason)"
}
