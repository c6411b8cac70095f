/*
 * Holds the three credential strings of a temporary storage token, serialized through
 * OssTokenSerializer.
 */
package com.dorsazo.server.report

import kotlinx.serialization.Serializable

@Serializable(with = OssTokenSerializer::class)
internal data class OssToken(val accessKeyId: String,
                      val accessKeySecret: String,
                      val securityToken: String)
