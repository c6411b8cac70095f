package monitor

import app.job.CancellableTask

/**
 * One process session. Only foreground and stats can change after construction. startTimeMs is on
 * the boot clock (elapsedRealtime) and endTimeMs is the life limit in milliseconds.
 */
class SessionInfo(
    val pkg: String,
    val pid: Int,
    val startTimeMs: Long,
    val endTimeMs: Long,
    var foreground: Boolean
) {
    // The pending kill timer of this session.
    var stats: CancellableTask? = null

    val packageName: String get() = pkg
}
