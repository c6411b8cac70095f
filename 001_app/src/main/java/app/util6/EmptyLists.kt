package app.util6

/** The shared empty list, as the data classes name their defaults. */
object EmptyLists {
    @JvmField
    val INSTANCE: List<Nothing> = emptyList()

    @JvmField
    val EMPTY: List<Nothing> = INSTANCE
}
