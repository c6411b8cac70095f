package app.arrayutil

object ArrayUtils {
    @JvmField
    val EMPTY_OBJECTS: Array<Any?>
    @JvmField
    val EMPTY_INTS: IntArray
    init {
        EMPTY_INTS = IntArray(0)
        EMPTY_OBJECTS = arrayOfNulls(0)
    }

    /**
     * Searches the first [size] elements of the sorted [array]; returns the index of [value],
     * or the inverted insertion point if it is not found.
     */
    @JvmStatic
    fun binarySearchInts(array: IntArray, size: Int, value: Int): Int {
        var low = 0
        // size 0 gives high = -1, so the loop returns -1 at once.
        var high = size - 1
        while (true) {
            if (low > high) {
                // Inverted insertion point is always negative, so it never collides with a hit; a
                // value that belongs at index 0 returns -1, at index 2 returns -3.
                return low.inv()
            }
            // Unsigned shift keeps the midpoint correct even if low + high overflows Int; e.g. low
            // = high = 2^30 sums negative, but ushr 1 still gives 2^30.
            val mid = (low + high) ushr 1
            val midValue = array.get(mid)
            if (midValue < value) {
                low = mid + 1
            } else if (midValue <= value) {
                return mid
            } else {
                high = mid - 1
            }
        }
    }

    /**
     * Searches the first [size] elements of the sorted [array]; returns the index of [value],
     * or the inverted insertion point if it is not found.
     */
    @JvmStatic
    fun binarySearchLongs(value: Long, size: Int, array: LongArray): Int {
        var low = 0
        var high = size - 1
        while (true) {
            if (low > high) {
                return low.inv()
            }
            val mid = (low + high) ushr 1
            val midValue = array.get(mid)
            if (midValue < value) {
                low = mid + 1
            } else if (midValue <= value) {
                return mid
            } else {
                high = mid - 1
            }
        }
    }

    @JvmStatic
    fun throwIllegal(message: String): Nothing {
        throw IllegalArgumentException(message)
    }
}
