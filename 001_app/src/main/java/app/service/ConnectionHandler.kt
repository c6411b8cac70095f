package app.service

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import app.binding.ParcelDecoder
import app.core.CoreServiceKeeper

/**
 * A ServiceConnection whose target kind picks what it keeps track of:
 * 1 CoreServiceKeeper: marks the kept service bound; a lost or dead binding schedules the rebind.
 */
class ConnectionHandler(@JvmField val kind: Int, @JvmField val target: Any) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        when (kind) {
            1 -> {
                val keeper = target as CoreServiceKeeper
                keeper.bound = true
                keeper.state = "connected"
                keeper.restartTask?.cancel()
                keeper.restartTask = null
            }
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        lost("disconnected")
    }

    override fun onBindingDied(name: ComponentName?) {
        lost("died")
    }

    override fun onNullBinding(name: ComponentName?) {
        lost("null-binding")
    }

    private fun lost(state: String) {
        when (kind) {
            1 -> {
                val keeper = target as CoreServiceKeeper
                if (ParcelDecoder.hasLogger()) {
                    ParcelDecoder.logWarning("CoreServiceKeeper", null, "CoreServiceKeeper~ ${keeper.component} $state", null)
                }
                keeper.bound = false
                keeper.state = state
                keeper.scheduleRebind()
            }
        }
    }
}
