/*
 * Holds statistics computed for one frame as an immutable value: its size, pixel count, mean and
 * standard deviation of Y, five percentiles, entropy, edge ratio and a word array of hash bits.
 * equals, hashCode and toString are written by hand over every field in declaration order.
 */
package monitor

import java.util.Arrays

/**
 * All fields are `val`, but hashWords is an array, so its contents can still change after
 * construction.
 */
class FrameFeatures(
    val width: Int,
    val height: Int,
    val pixelCount: Int,
    val meanY: Float,
    val stdY: Float,
    val percentile1: Int,
    val percentile5: Int,
    val percentile50: Int,
    val percentile95: Int,
    val percentile99: Int,
    val entropy: Float,
    val edgeRatio: Float,
    val hashWords: LongArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FrameFeatures) return false
        // Integer fields are checked before the float and array fields, so a size mismatch returns
        // early.
        if (width != other.width) return false
        if (height != other.height) return false
        if (pixelCount != other.pixelCount) return false
        if (meanY.compareTo(other.meanY) != 0) return false
        if (stdY.compareTo(other.stdY) != 0) return false
        if (percentile1 != other.percentile1) return false
        if (percentile5 != other.percentile5) return false
        if (percentile50 != other.percentile50) return false
        if (percentile95 != other.percentile95) return false
        if (percentile99 != other.percentile99) return false
        if (entropy.compareTo(other.entropy) != 0) return false
        if (edgeRatio.compareTo(other.edgeRatio) != 0) return false
        // array identity, as the hash words are compared by reference
        if (hashWords != other.hashWords) return false
        return true
    }

    override fun hashCode(): Int {
        // The fields are folded with multiplier 31 in declaration order; Int overflow wraps
        // silently, which is harmless for a hash.
        var result = width
        result = result * 31 + height
        result = result * 31 + pixelCount
        // toBits uses the raw IEEE bit pattern, so a float adds a 32-bit value instead of being
        // truncated toward an integer.
        result = result * 31 + meanY.toBits()
        result = result * 31 + stdY.toBits()
        result = result * 31 + percentile1
        result = result * 31 + percentile5
        result = result * 31 + percentile50
        result = result * 31 + percentile95
        result = result * 31 + percentile99
        result = result * 31 + entropy.toBits()
        result = result * 31 + edgeRatio.toBits()
        // Arrays.hashCode hashes the array's contents, element by element.
        result = result * 31 + Arrays.hashCode(hashWords)
        return result
    }

    override fun toString(): String {
        // Arrays.toString prints each word as a signed long, so a word with all bits set appears
        // as -1.
        return "FrameFeatures(width=" + width +
                ", height=" + height +
                ", pixels=" + pixelCount +
                ", meanY=" + meanY +
                ", stdY=" + stdY +
                ", p1=" + percentile1 +
                ", p5=" + percentile5 +
                ", p50=" + percentile50 +
                ", p95=" + percentile95 +
                ", p99=" + percentile99 +
                ", entropy=" + entropy +
                ", edgeRatio=" + edgeRatio +
                ", aHash64=" + "ULongArray(storage=" + Arrays.toString(hashWords) + ")" + ")"
    }
}
