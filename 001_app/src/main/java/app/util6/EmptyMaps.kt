package app.util6

/** The shared empty map with String keys, as the data classes name their defaults. */
object EmptyMaps {
    @JvmField
    val INSTANCE: Map<String, Nothing> = emptyMap()
}
