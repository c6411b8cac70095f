/*
 * Holds a serializable list of whitelisted apps with a version string, exposing that version as a
 * number and the listed package names as a set.
 */
package com.dorsazo.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class AppWhiteList(
    val version: String,
    val list: List<WhiteApp>,
) {

    /**
     * Left out of serialization; a non-numeric version falls back to 0, so EMPTY's "empty" gives
     * versionCode 0.
     */
    @Transient
    val versionCode = version.toLongOrNull() ?: 0L

    companion object {
        val EMPTY = AppWhiteList("empty", emptyList())
    }

    @Serializable
    data class WhiteApp(
        val pkg: String = "",
        val name: String = "",
        val type: Int = 1,
        val pVersion: String = "",    // 版本号
        val pUrl: String = "", //下载地址
        val enable: Boolean = true
    )

    // Package names of the listed apps, built on first use
    val whiteSet: Set<String> by lazy { list.mapTo(HashSet()) { it.pkg } }

}
