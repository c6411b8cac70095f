package schedule

import app.runtime.BaseModule
import modules.Modules

/**
 * The checkpoint of the start: inited once the modules it is set after are, so work set after it
 * runs only once the core of the server is up. The scheduler command shows where the start is.
 */
class Scheduler private constructor() : BaseModule() {
    val scheduled: List<BaseModule>
        get() = listOf(Modules.coreModule(), Modules.extraModule(), Modules.systemModule())

    override fun init() {
        markInited()
    }

    companion object {
        @JvmField
        val instance = Scheduler()
    }
}
