/*
 * Holds serializable timezone data: two token strings, a list of ZoneInfo entries and the uptime
 * at construction. EMPTY shares one all-default instance.
 */
package com.dorsazo.data

import android.os.SystemClock
import kotlinx.serialization.Serializable

@Serializable
data class TimezoneInfo(
    @JvmField
    val networkToken: String = "",
    @JvmField
    val publicToken: String = "",
    @JvmField
    val zoneInfos : List<ZoneInfo> = emptyList()
) {
    // Uptime at creation; not part of equals/hashCode/toString
    val syncUptime : Long = SystemClock.uptimeMillis()

    companion object {
        @JvmField
        val EMPTY = TimezoneInfo()
    }

    /**
     * Returns the first ZoneInfo whose source equals the argument, or null when none does, so
     * later duplicates are never found.
     */
    operator fun get(source : String) = this.zoneInfos.firstOrNull { source == it.source }
}
