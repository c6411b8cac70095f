package json

import monitor.UrgentManager

/** Work ServerApp posts to the main loop at start, picked by kind: 17 starts the urgent-mode module. */
class PostedTask(@JvmField val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            17 -> UrgentManager.instance.initAfter()
        }
        return null
    }
}
