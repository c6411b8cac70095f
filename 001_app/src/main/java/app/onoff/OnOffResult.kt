package app.onoff

import com.dorsazo.data.OnOffs

/**
 * A null enabled means no state could be derived. A changeTimeMillis of -1 means no switch time is
 * known.
 */
class OnOffResult(
    val enabled: Boolean?, val onOff: OnOffs.OnOff?,
    val reason: String, val changeTimeMillis: Long
) {
    companion object {
        val EMPTY = OnOffResult(null, null, "", -1)
    }

    /**
     * Built once, on first use, from values that never change.
     */
    val description by lazy {
        "OnOffResult(enabled=$enabled, reason=$reason, changeTime=$changeTimeMillis, onOff=$onOff)"
    }

    override fun toString() = description
}
