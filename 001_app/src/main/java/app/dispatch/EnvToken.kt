package app.dispatch

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fixed SerialName keeps the serialized type name stable even if this class is renamed or
 * moved.
 */
@Serializable
@SerialName("com.dorsazo.server.dispatch.DispatchManager.EnvToken")
data class EnvToken(
    val envToken: String = "",
    val lookupToken: Int = 0,
) {
    companion object {
        /**
         * Shared instance holding both defaults.
         */
        val DEFAULT = EnvToken()
    }
}
