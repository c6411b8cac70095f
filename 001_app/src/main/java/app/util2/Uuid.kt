/*
 * Immutable 128-bit identifier stored as two longs, compared as unsigned values and printed in the
 * 36-character 8-4-4-4-12 hex form. NIL has both halves zero and so sorts before every other
 * value.
 */
package app.util2

import app.util4.Helpers
import java.io.Serializable

class Uuid(mostSigBits: Long, leastSigBits: Long) : Comparable<Uuid>, Serializable {
    val mostSignificantBits: Long
    val leastSignificantBits: Long
    /**
     * The high halves decide unless they are equal. For example, 0x8000000000000000 against 1
     * becomes 0 against Long.MIN_VALUE + 1 after the flip, so the first compares greater, as it
     * would unsigned.
     */
    override fun compareTo(other: Uuid): Int {
        // flipping the sign bit makes the signed comparison behave as an unsigned one
        if (mostSignificantBits != other.mostSignificantBits) return java.lang.Long.compare(
            mostSignificantBits xor Long.MIN_VALUE,
            Long.MIN_VALUE xor other.mostSignificantBits
        )
        return java.lang.Long.compare(
            leastSignificantBits xor Long.MIN_VALUE,
            Long.MIN_VALUE xor other.leastSignificantBits
        )
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is Uuid) {
            return false
        }
        return mostSignificantBits == other.mostSignificantBits &&
                leastSignificantBits == other.leastSignificantBits
    }

    override fun hashCode(): Int {
        val hilo: Long = mostSignificantBits xor leastSignificantBits
        // The xor of both halves is folded to 32 bits, so swapping the two halves gives the same
        // hash.
        return (hilo shr 32).toInt() xor hilo.toInt()
    }

    override fun toString(): String {
        // Hyphens sit at indexes 8, 13, 18 and 23, leaving groups of 8, 4, 4, 4 and 12 hex digits.
        // The high long fills the first three groups and the low long fills the last two.
        val buf = ByteArray(36)
        val mostSigBits = mostSignificantBits
        val leastSigBits = leastSignificantBits
        Helpers.writeHex(mostSigBits, buf, 0, 0, 4)
        buf[8] = '-'.code.toByte()
        Helpers.writeHex(mostSigBits, buf, 9, 4, 6)
        buf[13] = '-'.code.toByte()
        Helpers.writeHex(mostSigBits, buf, 14, 6, 8)
        buf[18] = '-'.code.toByte()
        Helpers.writeHex(leastSigBits, buf, 19, 0, 2)
        buf[23] = '-'.code.toByte()
        Helpers.writeHex(leastSigBits, buf, 24, 2, 8)
        return String(buf, Charsets.UTF_8)
    }

    companion object {
        @JvmField
        val NIL = Uuid(0L, 0L)
    }

    init {
        this.mostSignificantBits = mostSigBits
        this.leastSignificantBits = leastSigBits
    }
}
