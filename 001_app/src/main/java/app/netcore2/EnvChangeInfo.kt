/*
 * Serializable env and key pair; absent fields decode as empty strings.
 */
package app.netcore2

import kotlinx.serialization.Serializable

@Serializable
data class EnvChangeInfo(
    val env: String = "",
    val key: String = ""
)
