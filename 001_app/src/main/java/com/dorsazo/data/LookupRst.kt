/*
 * Decoded response whose data field groups LookupNode lists by string key.
 */
package com.dorsazo.data

import kotlinx.serialization.Serializable

@Serializable
data class LookupRst(
    val data: Map<String, List<LookupNode>>
)
