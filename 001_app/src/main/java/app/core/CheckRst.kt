package app.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields missing from the input decode as empty strings.
 */
@Serializable
@SerialName("com.dorsazo.server.app.TrustEnv.CheckRst")
data class CheckRst(
    val hash: String = "",
    val rst: String = "",
)
