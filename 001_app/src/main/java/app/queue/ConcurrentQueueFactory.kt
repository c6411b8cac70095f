/*
 * Supplies a new empty ConcurrentLinkedQueue on each call, ignoring the integer argument.
 */
package app.queue

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.function.Function

internal class ConcurrentQueueFactory : Function<Int, ConcurrentLinkedQueue<Any>> {
    override fun apply(value: Int): ConcurrentLinkedQueue<Any> {
        return ConcurrentLinkedQueue()
    }
}
