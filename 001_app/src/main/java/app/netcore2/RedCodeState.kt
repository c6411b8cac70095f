/*
 * Holds the red-code settings, which serialize under a fixed serial name. fromDelay builds them
 * from a lookup's delay block, treating a redCode value of 799 as on and stamping the current
 * time, then passes the result through withMinimums.
 */
package app.netcore2

import com.dorsazo.data.Lookup
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.math.max

@Serializable
@SerialName("com.dorsazo.server.netcore.NetCoreManager.RedCodeState")
data class RedCodeState(
    val redCode: Boolean = false,
    val inter: Int = 0,
    val recoveryMin: Int = 0,
    val recoveryMax: Int = 0,
    val reason: String = "",
    val time: Long = 0,
) {
    companion object {
        val EMPTY = RedCodeState()

        fun fromDelay(delay: Lookup.Delay): RedCodeState {
            return RedCodeState(delay.redCode == 799, delay.inter, delay.recoveryMin, delay.recoveryMax, "from-lookup", System.currentTimeMillis()).withMinimums()
        }
    }

    /**
     * Raises inter and both recovery bounds to at least 60 and keeps recoveryMax above
     * recoveryMin: (30, 90, 70) becomes (60, 90, 91). If none is below 60, the state is returned
     * as is, so (90, 120, 100) keeps its max below its min.
     */
    fun withMinimums(): RedCodeState {
        if (inter < 60 || recoveryMin < 60 || recoveryMax < 60) {
            val inter = max(60, inter)
            val recoveryMin = max(60, recoveryMin)
            val recoveryMax = max(60, recoveryMax).let {
                if (it > recoveryMin) {
                    it
                } else {
                    recoveryMin + 1
                }
            }
            return copy(inter = inter, recoveryMin = recoveryMin, recoveryMax = recoveryMax)
        }
        return this
    }
}
