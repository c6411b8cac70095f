/*
 * Serializable value type holding an access key id, key secret, security token and expiry time;
 * every field has a default, and the three-string constructor sets the expiry to 0.
 */
package com.dorsazo.server.report

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.dorsazo.server.report.AliOss.OssStsToken")
data class OssStsToken(
  val accessKeyId:String = "",
  val accessKeySecret:String = "",
  val securityToken:String = "",
  val expireTime:Long = 0
) {
  constructor(accessKeyId:String, accessKeySecret:String, securityToken:String) : this(
    accessKeyId,
    accessKeySecret,
    securityToken, 0
  )
}
