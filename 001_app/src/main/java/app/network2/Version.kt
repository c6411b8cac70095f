/*
 * Splits a version string into runs of digits and letters and orders versions run by run, so
 * Version sorts, compares equal and hashes consistently with that order.
 */
package app.network2

import java.util.concurrent.ConcurrentHashMap

/**
 * Characters outside letters and digits only separate runs, so "1.2-beta3" gives [1, 2, "beta",
 * 3]; a digit run too long for Long stays a String.
 */
class Version(val name: String) : Comparable<Version> {
    // numeric runs become Long, letter runs stay String
    val parts: List<Any> = Regex("([a-zA-Z]+|\\d+)").findAll(name)
        .map { it.value.toLongOrNull() ?: it.value }
        .toList()

    /**
     * Missing runs count as 0L, so "1" equals "1.0"; a number sorts before letters at the same
     * position, so "1.0" and "1" both sort before "1a".
     */
    fun compareVersion(other: Version): Int {
        val maxLen = maxOf(parts.size, other.parts.size)
        for (i in 0 until maxLen) {
            val a = if (i in parts.indices) parts[i] else 0L
            val b = if (i in other.parts.indices) other.parts[i] else 0L
            val r = when {
                a is Long && b is Long ->
                    a.compareTo(b)

                a is String && b is String ->
                    a.compareTo(b)

                else ->
                    if (a is Long) -1 else 1
            }
            if (r != 0) return r
        }
        return 0
    }

    companion object {
        private val partsCache = ConcurrentHashMap<String, List<Any>>()
        val EMPTY = Version("")

        /** Same as [EMPTY]: below every real version. */
        @JvmField
        val ZERO = EMPTY

        /** A null or empty name gives [EMPTY]. */
        @JvmStatic
        fun parse(name: String?): Version = if (name.isNullOrEmpty()) EMPTY else Version(name)
    }


    override fun compareTo(other: Version) = this.compareVersion(other)
    override fun equals(other: Any?): Boolean {
        return if (other is Version) {
            this.compareVersion(other) == 0
        } else super.equals(other)
    }

    override fun hashCode(): Int {
        // Trailing 0L runs are dropped so versions equal under that padding, like "1" and "1.0.0",
        // get the same hash.
        return parts.dropLastWhile { it == 0L }.hashCode()
    }


}
