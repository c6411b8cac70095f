/*
 * Saved snapshot of the boot token with a time and uptime, compared at startup to detect a reboot.
 */
package app.onoff

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.dorsazo.server.onoff.OnOffManager.RuntimeInfo")
data class RuntimeInfo(
    val bootToken: String = "",
    val time: Long = 0,
    val uptime: Long = 0
)
