/*
 * Serializable record of a CriticalState with its time and reason; DEFAULT is time 0, Normal, and
 * an empty reason.
 */
package app.netcore2

import kotlinx.serialization.Serializable

@Serializable
data class CriticalRecord(
    val time: Long,
    val state: CriticalState,
    val reason: String
) {
    companion object {
        @JvmField
        val DEFAULT = CriticalRecord(0L, CriticalState.Normal, "")
    }
}
