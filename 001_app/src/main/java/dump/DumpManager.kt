package dump

/** Named objects whose state can be dumped; register replaces an earlier entry of the same name. */
class DumpManager private constructor() {
    private val entries = LinkedHashMap<String, Any>()

    @Synchronized
    fun register(target: Any, name: String) {
        entries[name] = target
    }

    @Synchronized
    fun names(): List<String> = entries.keys.toList()

    /** The registered object's own text, or null for an unknown name. */
    @Synchronized
    fun dump(name: String): String? = entries[name]?.toString()

    companion object {
        private val instance = DumpManager()

        @JvmStatic
        fun get(): DumpManager = instance
    }
}
