package app.util6

/** Copies and lookups over lists, as the Kotlin collection functions give them. */
object ListUtils {
    @JvmStatic
    fun <T> toList(items: Iterable<T>): List<T> = items.toList()

    @JvmStatic
    fun <T> copyList(items: Iterable<T>): List<T> = items.toList()

    /** A snapshot copy of the records (what the media-block history keeps). */
    @JvmStatic
    fun <T> listHash(items: Iterable<T>): List<T> = items.toList()

    @JvmStatic
    fun <T> toSet(items: Iterable<T>): Set<T> = items.toSet()

    @JvmStatic
    fun <T> toSet(items: Array<out T>): Set<T> = items.toSet()

    @JvmStatic
    fun <T> firstOrNull(items: List<T>): T? = items.firstOrNull()
}
