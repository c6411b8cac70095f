/*
 * Turns a JSON response object into a result chosen by kind. Kind 0 builds a DispatchVersion from
 * every key whose value reads as a long, together with the environment token and the request's
 * screen id. Any other kind decodes with the KSerializer given as payload.
 */
package app.dispatch

import app.parser.Closer
import app.core.Injector
import app.json.jsonParser
import com.dorsazo.data.DispatchVersion
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class DispatchVersionParser(val kind: Int, val payload: Any) : Closer(25) {
  override fun decode(json: JsonObject): Any? {
    return when (kind) {
      0 -> {
        val versions = ArrayList<DispatchVersion.Version>()
        for (key in json.keys) {
          val version = json[key]?.jsonPrimitive?.longOrNull
          if (version != null) {
            versions += DispatchVersion.Version(key, version)
          }
        }
        DispatchVersion(Injector.get().environment().envToken, versions, (payload as GetReleaseVersionRequest).screenId)
      }
      else -> Json.jsonParser.decodeFromJsonElement(payload as KSerializer<*>, json)
    }
  }
}
