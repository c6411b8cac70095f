package monitor

import app.binding.BoundFunction

/**
 * One process session. Only foreground and stats can change after construction.
 */
class SessionInfo(
    val pkg: String,
    val pid: Int,
    val startTimeMs: Long,
    val endTimeMs: Long,
    var foreground: Boolean
) {
    var stats: BoundFunction? = null
}
