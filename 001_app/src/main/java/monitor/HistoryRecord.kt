/*
 * Immutable record of one operation: its time, blocked count, version, and whether anything
 * changed.
 */
package monitor

data class HistoryRecord (
    val time: Long,
    val operation: String,
    val blockedCount: Int,
    val version: Int,
    val changed: Boolean,
)
