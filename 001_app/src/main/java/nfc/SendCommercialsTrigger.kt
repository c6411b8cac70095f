package nfc

import app.netcore.EngineBase
import app.netcore.NetCore
import org.json.JSONObject

class SendCommercialsTrigger(private val nfcKey: String, private val screenId: Long) : EngineBase("send_commercials_trigger") {
    override fun execute(engine: NetCore): String {
        // JSONObject.quote adds quotes and escapes the key. screenId is a number and goes in bare.
        val request = "{\"trigger_nfc_key\":${JSONObject.quote(nfcKey)}, \"screen_id\":$screenId}"
        return engine.getApi("/geo/api_digital_signage/json", "send_commercials_trigger", request,
                { it.toString() }, NetCore.defaultErrorHandler).toString()
    }
}
