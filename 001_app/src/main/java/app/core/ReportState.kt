/*
 * Persisted report flags: the last bind state, null when unknown, and whether a report was made.
 */
package app.core

import kotlinx.serialization.Serializable

@Serializable(with = ReportStateSerializer::class)
data class ReportState(val lastBind: Boolean? = null, val reported: Boolean = false)
