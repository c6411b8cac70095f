package app.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How often one process called one magic-shell API (ValbeRenService's "magic_api_history"):
 * built from ipc.ApiCallingInfo, with lastTime in wall-clock ms and count summed over fetches.
 */
@Serializable
@SerialName("com.dorsazo.server.app.MagicApiManager.ApiInfo")
data class CallInfo(
    val uid: Int = 0,
    val pid: Int = 0,
    val process: String = "",
    val module: String = "",
    val api: String = "",
) {
    var lastTime: Long = 0
    var count: Int = 0

    /** The same key as ApiCallingInfo.getKey(), e.g. "com.acme.app/package.installPackage". */
    val key: String
        get() = "$process/$module.$api"

    override fun toString(): String = "$key uid=$uid pid=$pid count=$count last=$lastTime"
}
