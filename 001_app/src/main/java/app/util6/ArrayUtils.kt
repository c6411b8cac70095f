package app.util6

/** Array lookups and joins, as the Kotlin array functions give them. */
object ArrayUtils {
    @JvmStatic
    fun <T> contains(array: Array<out T>, element: T): Boolean = array.contains(element)

    /** The items joined with ", ", as joinToString() does. */
    @JvmStatic
    fun join(array: Array<out Any?>): String = array.joinToString()

    /**
     * Binary search in the first size sorted keys: the index of value, or the bitwise complement
     * of where it would be inserted.
     */
    @JvmStatic
    fun binarySearchInts(keys: IntArray, size: Int, value: Int): Int {
        var lo = 0
        var hi = size - 1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            val midVal = keys[mid]
            when {
                midVal < value -> lo = mid + 1
                midVal > value -> hi = mid - 1
                else -> return mid
            }
        }
        return lo.inv()
    }
}
