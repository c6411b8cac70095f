package shared

import crash.CrashConfig

/**
 * Small shared objects picked by kind: 0 the crash reporter (its config and listener), 23 the
 * provider ServerApp sets for package names other than com.dorsazo.server.
 */
class CompanionGroup(@JvmField val kind: Int) {
    @JvmField
    var config: CrashConfig? = null

    @JvmField
    var listener: Any? = null

    companion object {
        private val reporter = CompanionGroup(0)

        @JvmStatic
        fun crashReporter(): CompanionGroup = reporter
    }
}
