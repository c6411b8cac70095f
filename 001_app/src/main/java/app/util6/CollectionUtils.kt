package app.util6

object CollectionUtils {
    /** The size of a collection, or the default for other iterables. */
    @JvmStatic
    fun collectionSizeOrDefault(items: Iterable<*>, default: Int): Int = if (items is Collection<*>) items.size else default
}
