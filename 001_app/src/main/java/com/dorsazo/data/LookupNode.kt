/*
 * Holds one node entry decoded from JSON by kotlinx.serialization, with snake_case keys mapped
 * onto camelCase properties.
 */
package com.dorsazo.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to an empty string or zero.
 */
@Serializable
data class LookupNode(
    val name: String = "",
    @SerialName("node_id")
    val nodeId: String = "",
    @SerialName("ip_addr")
    val ipAddr: String = "",
    val port: Int = 0,
    @SerialName("base_url")
    val baseUrl: String = "",
    @SerialName("c_domain")
    val cDomain: String = "",
    @SerialName("c_host")
    val cHost: String = "",
    @SerialName("c_port")
    val cPort: Int = 0
)
