package app.pkg3

/**
 * A posted step of a package module; kind fixes the owner's type. 1: PackageReporter sends its
 * pending reports (if any, and not throttled).
 */
class Schedule(@JvmField val kind: Int, @JvmField val owner: Any) : Runnable {
    override fun run() {
        when (kind) {
            1 -> (owner as PackageReporter).scheduleReport("scan", false)
            else -> throw IllegalStateException("unknown schedule $kind")
        }
    }
}
