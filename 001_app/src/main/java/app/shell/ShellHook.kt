package app.shell

/**
 * Asked before a typed command runs in a domain; a non-null answer refuses the run with that text.
 */
fun interface ShellHook {
    fun beforeRun(domain: ShellDomain, cmd: BaseCommand, args: Array<String>): String?
}
