package app.console

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name is fixed apart from the Kotlin name, and the defaults fill in missing fields.
 */
@Serializable
@SerialName("com.dorsazo.server.shell.WifiConfigHandler.WifiConfig")
data class WifiConfig(
    val bssid: String = "",
    val ssid: String = "",
    val ipConfig: IpConfig = IpConfig.DEFAULT
)
