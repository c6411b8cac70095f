package random

import java.util.Random

/**
 * A kotlin.random.Random drawing from the java.util.Random that getRandom gives (a subclass may
 * hand out one per thread).
 */
abstract class JavaRandomSource : kotlin.random.Random() {
    abstract fun getRandom(): Random

    open fun nextBoundedInt(bound: Int): Int = getRandom().nextInt(bound)

    override fun nextBits(bitCount: Int): Int = (getRandom().nextInt() ushr (32 - bitCount)) and (-bitCount shr 31)

    override fun nextInt(): Int = getRandom().nextInt()

    override fun nextInt(until: Int): Int = getRandom().nextInt(until)

    override fun nextLong(): Long = getRandom().nextLong()

    override fun nextBoolean(): Boolean = getRandom().nextBoolean()

    override fun nextDouble(): Double = getRandom().nextDouble()

    override fun nextFloat(): Float = getRandom().nextFloat()

    override fun nextBytes(array: ByteArray): ByteArray {
        getRandom().nextBytes(array)
        return array
    }
}
