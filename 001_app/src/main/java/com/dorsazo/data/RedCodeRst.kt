/*
 * Decodes a JSON "data" object that maps string keys to lists of RedCodeNode.
 */
package com.dorsazo.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class RedCodeRst(@SerialName("data") val data: Map<String, List<RedCodeNode>>)
