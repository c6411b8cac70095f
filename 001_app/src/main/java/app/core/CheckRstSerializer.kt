package app.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent fields decode as empty strings. The serial name stays fixed even if the class moves.
 */
@Serializable
@SerialName("com.dorsazo.server.app.TrustEnv.CheckRst")
data class CheckRst (val hash: String = "", val rst: String = "")
