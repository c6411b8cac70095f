/*
 * Fetches a bind verification code for screenId: execute puts the id into a JSON body, calls the
 * engine's API and returns the result as a String.
 */
package app.screen3

import app.netcore.EngineBase
import app.netcore.NetCore
import app.netcore2.ResponseParser

class BindCodeRequest : EngineBase {
    constructor(arg: Any) : super(arg)

    var screenId = 0L

    override fun execute(engine: NetCore): Any? {
        val params = """{"screen_id":$screenId}"""
        return engine.getApi("/geo/api_digital_signage/json", "get_bind_verify_code", params, ResponseParser(10), NetCore.defaultErrorHandler) as String?
    }
}
