/*
 * A serializable screen-off record holding its epoch-millisecond time, a text description and a
 * log file name, each with an empty default.
 */
package app.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.dorsazo.server.app.ScreenOnKeeper.OffRecord")
data class OffRecord(
    val time: Long = 0,
    val info: String = "",
    val logFile: String = ""
)
