/*
 * Holds a filesystem path's total and free byte and inode counts as a serializable value with
 * field-wise equality. toString renders sizes through AppUtils.formatSize and adds an inode
 * percentage.
 */
package com.dorsazo.data

import app.pkg2.AppUtils
import kotlinx.serialization.Serializable

@Serializable
class DiskInfo(val path: String = "", val fullSize: Long = 0L, val leftSize: Long = 0L,
               val fullInode: Long = 0L, val leftInode: Long = 0L) {
    override fun toString(): String {
        val leftSize = AppUtils.formatSize(leftSize)
        val fullSize = AppUtils.formatSize(fullSize)
        // Percentage of inodes left. The +1 keeps an all-zero fullInode from dividing by zero,
        // e.g. leftInode 50, fullInode 99 gives 5000 / 100 = 50.
        val inodeUsage = 100L * leftInode / (1L + fullInode)
        return buildString {
            append("DiskInfo{")
            append("path=").append(path).append(", ")
            append("left-size:").append(leftSize).append("/")
            append(fullSize).append(", ")
            append("left-inode:").append(leftInode).append("/")
            append(fullInode).append("[")
            append(inodeUsage).append("%]}")
        }
    }

    /**
     * Mixes the same five fields that equals compares, in the same order, so equal objects always
     * hash equally.
     */
    override fun hashCode(): Int {
        var r: Int = path.hashCode()
        r = 31 * r + fullSize.hashCode()
        r = 31 * r + leftSize.hashCode()
        r = 31 * r + fullInode.hashCode()
        r = 31 * r + leftInode.hashCode()
        return r
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DiskInfo) return false
        if (path != other.path) return false
        if (fullSize != other.fullSize) return false
        if (leftSize != other.leftSize) return false
        if (fullInode != other.fullInode) return false
        if (leftInode != other.leftInode) return false
        return true
    }
}
