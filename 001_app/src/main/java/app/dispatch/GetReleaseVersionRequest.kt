/*
 * Asks the server for one screen's release versions, posting its id as JSON and passing itself to
 * the parser so the result carries that screen id.
 */
package app.dispatch

import app.netcore.EngineBase
import app.netcore.NetCore
import com.dorsazo.data.DispatchVersion

class GetReleaseVersionRequest(val screenId: Long) : EngineBase("get-release-version") {
  override fun execute(engine: NetCore): Any {
    return engine.getApi(
      "/geo/api_digital_signage/json",
      "chk_ds_release_version",
      """{"screen_id":${screenId}}""",
      DispatchVersionParser(0, this),
      NetCore.defaultErrorHandler
    ) as DispatchVersion
  }
}
