/*
 * Serializable report record in which every field has a default, so EMPTY equals an instance built
 * with no arguments.
 */
package com.dorsazo.data

import kotlinx.serialization.Serializable

@Serializable
internal data class ReportInfo(
    val pkg: String = "",
    val from: String = "",
    val to: String = "",
    val state: Int = 0,
    val desc: String = ""
) {
    companion object {
        val EMPTY = ReportInfo("", "", "", 0, "")
    }
}
