/*
 * Open API named "debug" that tracks connected clients by uid and relays their shell callbacks. It
 * gets its RemoteCallbackService from the local "shell" module and serves a ModuleStub built
 * around itself. applyDomain matches a client to an enabled shell and pushes the resulting state
 * to the remote proxy.
 */
package app.openapi

import android.content.Context
import android.os.IBinder
import app.console.RemoteCallbackService
import app.core.ModuleManager
import app.core.ModuleStub
import androidx.collection.SparseArrayCompat
import openbridge.ipc.ShellCallbackProxy

class DebugOpenApi: OpenApiBase("debug") {
    /**
     * Keyed by uid. BridgeDeathRecipient removes entries under a lock on this same table.
     */
    val clients: SparseArrayCompat<ClientEntry>
    val binder: ModuleStub
    val shellService: RemoteCallbackService

    init {
        val module = ModuleManager.getLocalModule("shell")
        // The !! and the cast throw during construction if the "shell" module is absent or has
        // another type.
        this.shellService = module!! as RemoteCallbackService
        this.clients = SparseArrayCompat<ClientEntry>(0)
        binder = ModuleStub(this)
    }

    companion object {
        /**
         * Uses the first shell whose pkg equals the client's pkg. If none matches, the entry stays
         * as it is and nothing is sent.
         */
        fun applyDomain(api: DebugOpenApi, entry: ClientEntry) {
            val shells = OpenApiManager.copyShells()
            val targetPkg = entry.pkg

            var matched: EnableShell? = null
            for (item in shells) {
                if (item.pkg == targetPkg) {
                    matched = item
                    break
                }
            }
            val shell = matched
            if (shell != null) {
                entry.enabled = true
                val domain = shell.domain
                entry.domain = domain
                // A bridge in console mode fails the cast, and that failure, like a remote error,
                // is ignored after the entry fields have been set.
                try {
                    val bridge = entry.bridge
                    val proxy = bridge.target as ShellCallbackProxy
                    proxy.setCallbackState(domain, entry.enabled)
                } catch (e: Throwable) {
                }
            }
        }
    }

    override fun onServiceCreated(serviceContext: Context) {
    }

    override fun createBinder(): IBinder = this.binder
}
