package app.monitor

import kotlinx.serialization.Serializable

/**
 * What CodecBlockMonitor keeps across restarts: the player pid that hit the codec block and the
 * state ("normal", "anr", "rebooting").
 */
@Serializable
data class CodecBlockState(val playerPid: Int = 0, val state: String = "normal")
