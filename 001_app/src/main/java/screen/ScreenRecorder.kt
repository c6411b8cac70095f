package screen

import app.core.PendingInstall
import app.core.ServerState
import app.runtime.BaseModule

/**
 * Sets up the screen recorder that remote "cs_recorded" commands and "ds_play_info" events use,
 * once the screen and report modules are up.
 */
class ScreenRecorder private constructor() : BaseModule() {
    override fun init() {
        if (ServerState.pendingInstall == null) {
            ServerState.pendingInstall = PendingInstall()
        }
        markInited()
    }

    companion object {
        @JvmField
        val instance = ScreenRecorder()
    }
}
