/*
 * One verification outcome; defaults let stored entries lacking fields still decode.
 */
package app.core

import kotlinx.serialization.Serializable

@Serializable
data class VerfiyRecord(val time: Long = 0, val pkg: String = "", val allow: Boolean = false, val flags: Int = 0, val info: String = "")
