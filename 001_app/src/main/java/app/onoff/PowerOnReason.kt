/*
 * Serializable power-on reason with a time and two text fields, each defaulted when missing from
 * input.
 */
package app.onoff

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.dorsazo.server.onoff.OnOffManager.PowerOnReason")
data class PowerOnReason(
    val time: Long = 0,
    val reason: String = "",
    val info: String = ""
)
