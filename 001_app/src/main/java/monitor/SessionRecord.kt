package monitor

import kotlinx.serialization.Serializable

/**
 * One recorded session: the package and pid of the process, its start as
 * elapsed-realtime milliseconds, its duration in milliseconds and whether a kill
 * is still pending for it.
 */
@Serializable
data class SessionRecord(
    val pkg: String = "",
    val pid: Int = 0,
    val startElapsedRealtime: Long = 0,
    val durationMs: Long = 0,
    val pendingKill: Boolean = false,
)

/** The serializer of SessionRecord under the name the factories use. */
val SessionRecordSerializer = SessionRecord.serializer()
