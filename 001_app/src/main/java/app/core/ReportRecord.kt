package app.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fixed serial name keeps stored records decodable if this class is moved or renamed.
 */
@Serializable
@SerialName("com.dorsazo.server.app.ThirdpartReportManager.ReportRecord")
data class ReportRecord(
    val name: String = "",
    val time: Long = 0,
    val success: Boolean = false,
    val msg: String = "",
)
