package app.core

/**
 * The fixed serial name stays the encoded type name even if this class is renamed or moved.
 * Defaults let records with missing fields still decode.
 */
@kotlinx.serialization.Serializable
@kotlinx.serialization.SerialName("com.dorsazo.server.app.PhoneManager.ConnectionRecord")
data class ConnectionRecord(
    val time: Long = 0,
    val connected: Boolean = false, 
    val info: String = "",
)
