package descriptors

import java.util.NoSuchElementException

/** The first count entries of values: the source of kind 0. */
class IndexedValue(@JvmField val values: Array<out Any?>, @JvmField val count: Int)

// kind picks the source: 0 counts down over an IndexedValue, 1 an object array,
// 2..5 byte/int/long/short arrays yielding unsigned values, otherwise a list
open class ArrayIterator : Iterator<Any?> {
    private val kind: Int
    private val source: Any
    private var index: Int = 0

    /**
     * The source's runtime type must match kind. Otherwise hasNext and next throw
     * ClassCastException.
     */
    constructor(kind: Int, source: Any) {
        this.kind = kind
        this.source = source
    }

    constructor(array: Array<*>) {
        this.kind = 1
        this.source = array
    }

    constructor(source: IndexedValue) {
        this.kind = 0
        this.source = source
        // Kind 0 starts at count and counts down, yet it still yields values in ascending order.
        this.index = source.count
    }

    override fun hasNext(): Boolean {
        return when (kind) {
            0 -> index > 0
            1 -> index < (source as Array<*>).size
            2 -> index < (source as ByteArray).size
            3 -> index < (source as IntArray).size
            4 -> index < (source as LongArray).size
            5 -> index < (source as ShortArray).size
            else -> index < (source as AbstractList<*>).size
        }
    }

    override fun next(): Any? {
        return when (kind) {
            0 -> {
                val s: IndexedValue = source as IndexedValue
                // Reads count minus index, then decrements. With count 3 this reads indices 0, 1,
                // 2.
                s.values[s.count - index--]
            }
            1 -> {
                try {
                    (source as Array<*>)[index++]
                } catch (e: ArrayIndexOutOfBoundsException) {
                    // The failed read has already advanced index. Undoing that keeps index at
                    // size, so later calls throw NoSuchElementException again.
                    --index
                    throw NoSuchElementException(e.message)
                }
            }
            2 -> {
                // Bounds are checked before reading, so running past the end throws
                // NoSuchElementException and index does not move.
                if (index >= (source as ByteArray).size)
                    throw NoSuchElementException(index.toString())
                (source as ByteArray)[index++].toUByte()
            }
            3 -> {
                if (index >= (source as IntArray).size)
                    throw NoSuchElementException(index.toString())
                (source as IntArray)[index++].toUInt()
            }
            4 -> {
                if (index >= (source as LongArray).size)
                    throw NoSuchElementException(index.toString())
                (source as LongArray)[index++].toULong()
            }
            5 -> {
                if (index >= (source as ShortArray).size)
                    throw NoSuchElementException(index.toString())
                (source as ShortArray)[index++].toUShort()
            }
            else -> {
                if (!hasNext()) {
                    throw NoSuchElementException()
                }
                (source as AbstractList<*>).get(index++)
            }
        }
    }
}
