package app.core

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import app.job.FunctionTask
import app.recovery.MethodRef
import app.runtime.AppGlobals
import app.service.ConnectionHandler
import app.binding.ParcelDecoder

class CoreServiceKeeper(component: ComponentName) {

    val component: ComponentName
    val bindIntent: Intent
    val connection: ConnectionHandler
    var state: String
    var bound: Boolean
    var restartTask: FunctionTask? = null

    init {
        this.component = component
        this.bindIntent = Intent().setComponent(component)
        this.connection = ConnectionHandler(1, this)
        this.state = "init"
        this.bound = false
    }

    /**
     * Binding does nothing while bound.
     */
    fun bind() {
        if (bound) {
            return
        }
        state = "binding"
        val context = AppGlobals.getAppContext()
        val ok = try {
            context.bindService(bindIntent, connection, Context.BIND_AUTO_CREATE)
        } catch (t: Throwable) {
            val message = "CoreServiceKeeper~ bind $component failed: $t"
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logWarning("CoreServiceKeeper", null, message, null)
            }
            false
        }
        if (!ok) {
            state = "bind-failed"
            try {
                // Per the Android binding contract, a connection whose bindService returned false
                // is still released with unbindService.
                AppGlobals.getAppContext().unbindService(connection)
            } catch (_: Throwable) {
                // ignore
            }
            scheduleRebind()
        }
    }

    /** The pending rebind (MethodRef case 5): clears the mark and binds again. */
    fun doRebind() {
        restartTask = null
        bind()
    }

    fun scheduleRebind() {
        // At most one rebind is pending at a time, and none while bound.
        if (bound || restartTask != null) {
            return
        }
        try {
            AppGlobals.getAppContext().unbindService(connection)
        } catch (_: Throwable) {
            // ignore
        }
        state = "restart-pending"
        val scope = AppGlobals.getMainScope()
        val task = FunctionTask(MethodRef(0, this, CoreServiceKeeper::class.java, "doRebind", "doRebind()V", 0, 5))
        // doRebind is scheduled 10 seconds out, and restartTask marks it pending.
        scope.postDelayed(task, 10_000L)
        restartTask = task
    }
}
