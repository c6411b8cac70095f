/*
 * Serializable record of one process kill; every field has a default, so partial input decodes.
 */
package monitor

import kotlinx.serialization.Serializable

@Serializable
data class KillRecord(
    val timeMs: Long = 0,
    val pkg: String = "",
    val pid: Int = 0,
    val durationMs: Long = 0,
    val foregroundAtKill: Boolean = false,
    val reason: String = ""
)
