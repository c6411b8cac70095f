/*
 * Decodes a JSON response in one of two ways, chosen by kind. Kind 0 reads the "Credentials"
 * object as an OssToken and returns its three strings as an OssStsToken. Any other kind returns
 * the "screen_id" long.
 */
package com.dorsazo.server.report

import app.parser.Closer as JsonResultParser
import app.json.JsonUtils
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

class ReportFieldParser(private val kind: Int) :
  JsonResultParser(25) {
  override fun decode(json: JsonObject): Any? = when (kind) {
    0 -> {
      // A response without "Credentials" throws IllegalArgumentException.
      val o = JsonUtils.getObject(json, "Credentials") ?: throw IllegalArgumentException()
      val tk = JsonUtils.getJsonParser(Json.Default).decodeFromJsonElement(OssToken.serializer(), o)
      OssStsToken(
        tk.accessKeyId,
        tk.accessKeySecret,
        tk.securityToken
      )
    }
    else -> JsonUtils.getLong(json, "screen_id")
  }
}
