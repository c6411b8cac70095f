package sorting

import app.console.DisplayItem
import app.range.RangedValues

/**
 * Orders by one key, ascending, the key picked by kind: 7 a RangedValues' priority, 15 a
 * DisplayItem's display number.
 */
class KeyComparator<T>(@JvmField val kind: Int) : Comparator<T> {
    private fun key(value: T): Int = when (kind) {
        7 -> (value as RangedValues).priority
        15 -> (value as DisplayItem).displayNum
        else -> throw IllegalArgumentException("KeyComparator kind $kind")
    }

    override fun compare(a: T, b: T): Int = key(a).compareTo(key(b))
}
