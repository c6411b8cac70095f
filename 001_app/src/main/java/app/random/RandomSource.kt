/*
 * Supplies the calling thread's ThreadLocalRandom as the Random behind JavaRandomSource, so
 * threads never share one instance.
 */
package app.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import random.JavaRandomSource

class RandomSource: JavaRandomSource() {
    override fun getRandom(): Random {
        return ThreadLocalRandom.current()
    }

    override fun nextBoundedInt(bound: Int): Int {
        throw NullPointerException()
    }
}
