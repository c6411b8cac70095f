/*
 * Holds a serializable update manifest: a version string with a list of per-package update
 * entries, plus a ROM entry that pairs hardware and software maps with one such entry. Every
 * constructor parameter has a default, so decoding still succeeds when the input leaves fields
 * out. Each class writes its own equals, hashCode and toString, so instances compare by value.
 */
package com.dorsazo.data

import app.data.ApkInfo
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
class AppUpdateInfos(
    val version: String = "",
    val list: List<AppUpdateInfo> = emptyList(),
) {
    companion object {
        /**
         * Because "empty" is not a number, versionCode for this value is 0.
         */
        val empty = AppUpdateInfos("empty", emptyList())
    }

    @Serializable
    class AppUpdateInfo(
        val type: Int = 1,
        //下载地址
        val url: String = "",
        //大小
        val size: Long = 0,
        val from: String = "",
        val version: String = "",

        //模块名
        val pkg: String = "",
        val md5: String = "",
        val timeranges: List<Timerange> = emptyList(),
        val updateWhenUnbind: Boolean = false,
        val forceUpdate: Boolean = false,//是否强制更新
        val requestBy: String = "server",
        val skipSoftware: Boolean = false,
        val unbind: Boolean = false,
    ) {
        /**
         * Compares nine fields with an ApkInfo; size, requestBy, skipSoftware and unbind are not
         * checked, so an entry that differs only in those still matches.
         */
        fun matches(s: ApkInfo): Boolean {
            return (
                    pkg == s.pkg
                            && type == s.type
                            && from == s.from &&
                            version == s.version
                            && url == s.url
                            && md5 == s.md5
                            && timeranges == s.timeranges
                            && updateWhenUnbind == s.updateWhenUnbind
                            && forceUpdate == s.forceUpdate
                    );
        }

        /**
         * Covers the same eleven fields as equals (type through requestBy) and leaves out
         * skipSoftware and unbind; add any new field to both methods so equal objects keep equal
         * hashes.
         */
        override fun hashCode(): Int {
            var result = type
            result = 31 * result + url.hashCode()
            result = 31 * result + size.hashCode()
            result = 31 * result + from.hashCode()
            result = 31 * result + version.hashCode()
            result = 31 * result + pkg.hashCode()
            result = 31 * result + md5.hashCode()
            result = 31 * result + timeranges.hashCode()
            result = 31 * result + updateWhenUnbind.hashCode()
            result = 31 * result + forceUpdate.hashCode()
            result = 31 * result + requestBy.hashCode()
            return result
        }

        override fun toString(): String {
            return "AppUpdateInfo(type=$type, url=$url, size=$size, from=$from, version=$version, pkg=$pkg, md5=$md5, timeranges=$timeranges, updateWhenUnbind=$updateWhenUnbind, forceUpdate=$forceUpdate, requestBy=$requestBy)"
        }

        /**
         * Two entries that differ only in skipSoftware or unbind count as equal, and so do list or
         * set lookups that use them.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is AppUpdateInfo) return false

            if (type != other.type) return false
            if (url != other.url) return false
            if (size != other.size) return false
            if (from != other.from) return false
            if (version != other.version) return false
            if (pkg != other.pkg) return false
            if (md5 != other.md5) return false
            if (timeranges != other.timeranges) return false
            if (updateWhenUnbind != other.updateWhenUnbind) return false
            if (forceUpdate != other.forceUpdate) return false
            if (requestBy != other.requestBy) return false

            return true
        }

        companion object {
            /**
             * Only pkg is set to "rom"; every other field keeps its default, such as type 1 and
             * requestBy "server".
             */
            val defaultInfo = AppUpdateInfo(pkg = "rom")
        }
    }

    /**
     * This is computed from version when the object is built and is not serialized; "123" gives
     * 123, while "1.2" or "" give 0.
     */
    @Transient
    val versionCode: Long = version.toLongOrNull() ?: 0

    @Serializable
    class RomUpdateInfo(
        val version: Long = 0,
        val hardware: Map<String, String> = emptyMap(),
        val software: Map<String, String> = emptyMap(),
        val info: AppUpdateInfo = AppUpdateInfo.defaultInfo
    ) {
        /**
         * Hashes all four fields, and info uses AppUpdateInfo.hashCode, so skipSoftware and unbind
         * inside it do not count.
         */
        override fun hashCode(): Int {
            var result = version.hashCode()
            result = 31 * result + hardware.hashCode()
            result = 31 * result + software.hashCode()
            result = 31 * result + info.hashCode()
            return result
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is RomUpdateInfo) return false

            if (version != other.version) return false
            if (hardware != other.hardware) return false
            if (software != other.software) return false
            if (info != other.info) return false

            return true
        }

        override fun toString(): String {
            return "RomUpdateInfo(version=$version, hardware=$hardware, software=$software, info=$info)"
        }

        companion object {
            /**
             * Equal to a RomUpdateInfo built with no arguments, since these are the same values as
             * the defaults.
             */
            val empty = RomUpdateInfo(0, emptyMap(), emptyMap(), AppUpdateInfo.defaultInfo)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppUpdateInfos) return false

        // Lists are compared in order, element by element, through AppUpdateInfo.equals;
        // versionCode is skipped because it comes from version.
        return version == other.version && list == other.list
    }

    override fun hashCode(): Int {
        var result = version.hashCode()
        result = 31 * result + list.hashCode()
        return result
    }

    override fun toString(): String {
        return "AppUpdateInfos(version=$version, list=$list)"
    }
}
