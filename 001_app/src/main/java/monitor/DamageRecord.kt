/*
 * Holds a time, package name and log name, each defaulting to zero or empty, and is serialized by
 * DamageRecordSerializer.
 */
package monitor

import kotlinx.serialization.Serializable

@Serializable(with = DamageRecordSerializer::class)
data class DamageRecord(
    val time : Long = 0,
    val pkg : String = "",
    val logName : String = "",
)
