package app.relay

import app.netcore.NetCore

/** Lazy initializers, by kind; kind 4 makes the process-wide [NetCore]. */
class RelayTask(val kind: Int) : () -> NetCore {
    override fun invoke(): NetCore = when (kind) {
        4 -> NetCore()
        else -> throw IllegalArgumentException("Unknown relay kind: $kind")
    }
}
