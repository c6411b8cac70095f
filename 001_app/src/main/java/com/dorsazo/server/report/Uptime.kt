/*
 * Serializable span from powerOnAt to powerOffAt, tied to a boot token; EMPTY is the value used
 * before any stored span is loaded.
 */
package com.dorsazo.server.report

import kotlinx.serialization.Serializable

@Serializable
data class Uptime(val powerOnAt: Long, val powerOffAt: Long, val bootToken: String = "") {
    companion object {
        val EMPTY = Uptime(0, 0, "")
    }
}
