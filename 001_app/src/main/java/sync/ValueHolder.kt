package sync

import lexer.MuxerHolder
import java.util.concurrent.Callable

/**
 * The typed face of the shared value cache (lexer.MuxerHolder kind 11): set wakes the waiters,
 * peek/get read without waiting, await waits up to a timeout, and await with a fetcher loads a
 * missing value once while other callers wait for that load.
 */
@Suppress("UNCHECKED_CAST")
class ValueHolder<T>(kind: Int, cacheNull: Boolean) {
    private val holder = MuxerHolder(kind, cacheNull)

    fun peek(): T? = holder.peek() as T?

    fun get(): T? = holder.get() as T?

    fun get(timeout: Long): T? = holder.get(timeout) as T?

    fun set(value: T?) = holder.set(value)

    fun invalidate() = holder.invalidate()

    fun reset() = holder.invalidate()

    fun await(timeout: Long): T? = holder.await(timeout) as T?

    fun await(timeout: Long, fetcher: Callable<*>): T? = holder.await(timeout, fetcher) as T?

    override fun toString(): String = "ValueHolder($holder, ${holder.peek()})"
}
