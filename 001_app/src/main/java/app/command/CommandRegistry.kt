package app.command

import app.shell.ShellDomain

/**
 * Every shell domain by name. A domain is made on first use, so a module can register its commands
 * before (or without) the domain being started.
 */
object CommandRegistry {
    private val domains = LinkedHashMap<String, ShellDomain>()

    @JvmStatic
    val instance: CommandRegistry
        get() = this

    @JvmStatic
    fun group(name: String): ShellDomain = synchronized(domains) {
        domains.getOrPut(name) { ShellDomain(name) }
    }

    @JvmStatic
    val shared: CommandRegistry
        get() = this

    @JvmStatic
    fun forTag(name: String): ShellDomain = group(name)

    @JvmStatic
    fun command(name: String): ShellDomain = group(name)

    @JvmStatic
    fun subDomain(name: String): ShellDomain = group(name)

    @JvmStatic
    fun domain(name: String): ShellDomain = group(name)

    /** The domain with this name or started under this label, or null. */
    @JvmStatic
    fun find(nameOrLabel: String): ShellDomain? = synchronized(domains) {
        domains[nameOrLabel] ?: domains.values.firstOrNull { it.label == nameOrLabel }
    }

    @JvmStatic
    fun all(): List<ShellDomain> = synchronized(domains) { ArrayList(domains.values) }
}
