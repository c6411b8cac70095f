/*
 * Holds the outcome of OnOffResolver.resolve. enabled is null when the state is unknown,
 * changeTimeMillis is -1 when there is no switch time, and toString returns the lazily built
 * description.
 */
package app.onoff

import com.dorsazo.data.OnOffs

class OnOffResult(
    val enabled: Boolean?, val onOff: OnOffs.OnOff?,
    val reason: String, val changeTimeMillis: Long
) {
    companion object {
        val EMPTY = OnOffResult(null, null, "", -1)
    }

    val description by lazy {
        "OnOffResult(enabled=$enabled, reason=$reason, changeTime=$changeTimeMillis, onOff=$onOff)"
    }

    // The names OnOffManager reads them by.
    val isOn: Boolean? get() = enabled
    val nextChange: Long get() = changeTimeMillis
    val label: String get() = reason
    val detail: String get() = onOff?.toString() ?: ""

    override fun toString() = description
}
