package app.core

import kotlinx.serialization.Serializable

/**
 * Fields missing from the input decode as empty strings.
 */
@Serializable
data class CheckRst(
    val hash: String = "",
    val rst: String = "",
)
