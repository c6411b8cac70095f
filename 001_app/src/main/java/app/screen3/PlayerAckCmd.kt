/*
 * Sends a player acknowledgement for one screen key and command through NetCore's API call and
 * returns the parsed response as a Boolean.
 */
package app.screen3

import app.netcore.EngineBase as BaseEngine
import app.netcore.NetCore
import app.netcore2.ResponseParser
import org.json.JSONObject

class PlayerAckCmd(val screenKey : String, val cmd : String?) : BaseEngine("send_player_ack_cmd") {
    companion object {
        @JvmField
        val DEFAULT = 0
    }

    /**
     * Example: screenKey "K1" and cmd "play" give {"screen_key":"K1", "cmd":"play", "ack":9}. A
     * null cmd becomes the quoted text "null", and a null response throws at the !! check.
     */
    override fun execute(engine : NetCore) = engine.getApi("/geo/api_digital_signage/json", "send_player_ack_cmd", "{\"screen_key\":" + JSONObject.quote(screenKey) + ", \"cmd\":" + JSONObject.quote(cmd.toString()) + ", \"ack\":9}", ResponseParser(5), NetCore.defaultErrorHandler)!! as Boolean
}
