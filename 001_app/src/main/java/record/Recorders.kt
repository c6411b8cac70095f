package record

import app.core.PendingInstall
import app.core.ServerState

/**
 * The screen recorder that waits for a cs section to play; null when recording is not set up.
 */
object Recorders {
    @JvmStatic
    val recorder: PendingInstall?
        get() = ServerState.pendingInstall
}
