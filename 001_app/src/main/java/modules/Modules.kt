package modules

import app.core.ShellVersionWaiter
import app.core.ValbeRenService
import app.core.WhitelistedApps
import app.runtime.BaseModule

/**
 * The modules the rest of the start waits on: core holds startup until the privileged shell
 * service answers, extra follows it, system collects the shell's API call statistics.
 */
object Modules {
    /** Set by ServerApp: CompanionGroup(23) or OnOffManager's handler. */
    @JvmStatic
    var provider: Any? = null

    @JvmStatic
    fun coreModule(): BaseModule = ShellVersionWaiter.INSTANCE

    @JvmStatic
    fun extraModule(): BaseModule = WhitelistedApps.INSTANCE

    @JvmStatic
    fun systemModule(): BaseModule = ValbeRenService.INSTANCE
}
