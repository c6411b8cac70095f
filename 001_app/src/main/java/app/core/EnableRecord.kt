/*
 * A serializable snapshot of one ethernet enable state: the flag, a wall-clock time and free-text
 * cause info. EMPTY holds all the defaults.
 */
package app.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.dorsazo.server.app.T982EthEnabler.EnableRecord")
internal data class EnableRecord(
    val enable: Boolean = false,
    val time: Long = 0L,
    val info: String = "",
) {
    companion object {
        val EMPTY = EnableRecord()
    }
}
