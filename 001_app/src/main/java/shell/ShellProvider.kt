package shell

import app.shell.ShellDomain

object ShellProvider {
    /** The "default" shell, started as "server". */
    @JvmStatic
    fun defaultShell(): ShellDomain = ShellDomain.get("default")
}
