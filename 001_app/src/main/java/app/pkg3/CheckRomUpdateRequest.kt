/*
 * Builds the chk_rom_update call, sending the model, the incremental build version and
 * ServerState.serverHost as server_version, plus the optional hardware and software maps. The
 * ResponseParser(2) result is cast to RomUpdateInfo.
 */
package app.pkg3

import android.os.Build
import app.core.ServerState
import app.netcore.EngineBase
import app.netcore.NetCore
import app.netcore2.ResponseParser
import app.util4.ByteUtils
import com.dorsazo.data.AppUpdateInfos
import org.json.JSONException

internal class CheckRomUpdateRequest(private val mDid: String, private val clientEnv: String?, private val mEnv: String,
                                     private val screenId: Long, private val unbind: Boolean)
    : EngineBase("chk_rom_update") {

    @Throws(JSONException::class)
    override fun execute(engine: NetCore): Any {
        // The hardware key, together with its leading comma, is omitted when HARDWARE_INFO is
        // empty.
        val hardwareInfo = PkgManager.HARDWARE_INFO.let { if(it.isEmpty()) "" else ", \"hardware\":" + ByteUtils.mapToJson(it) }
        // The "software" key is omitted when SOFTWARE_INFO is empty.
        val softwareInfo = PkgManager.SOFTWARE_INFO.let { if(it.isEmpty()) "" else ", \"software\":" + ByteUtils.mapToJson(it) }
        val model = Build.MODEL
        val version = Build.VERSION.INCREMENTAL
        val serverVersion = ServerState.serverHost
        // Each raw-string piece starts with the quote that closes the previous piece's value, so
        // splitting or reordering the pieces must keep those quotes paired.
        return engine.getApi(
            "/geo/api_digital_signage/json", "chk_rom_update",
            """{"screen_id":"$screenId", "did_id":"$mDid", "cenv":"$clientEnv", "env":"$mEnv""" +
                """", "mod":"$model", "version":"$version", "server_version":"$serverVersion""" +
                """", "unbind":${if (unbind) 1 else 0} $hardwareInfo$softwareInfo}""",
            ResponseParser(2), NetCore.defaultErrorHandler) as AppUpdateInfos.RomUpdateInfo
    }

    companion object {
        @JvmField
        val DEFAULT_FLAG: Int = 0
    }
}
