package app.onoff

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The power-on set up last: type "timed" (from the schedule) or "reboot", its time and why.
 */
@Serializable
@SerialName("com.dorsazo.server.onoff.OnOffManager.NextPowerOn")
data class NextPowerOn(
    val type: String = "",
    val time: Long = 0,
    val reason: String = "",
)
