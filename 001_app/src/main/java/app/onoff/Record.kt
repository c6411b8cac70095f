/*
 * One boot event entry; the on/off code keeps a newest-first list of these, matched to boots by
 * bootToken.
 */
package app.onoff

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.dorsazo.server.onoff.OnOffManager.Record")
data class Record(
    val time: Long = 0,
    val event: String = "",
    val info: String = "",
    val uptime: Long = 0,
    val bootToken: String = ""
)
