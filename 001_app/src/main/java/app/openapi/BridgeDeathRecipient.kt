/*
 * Cleans up after a debug client whose remote callback process died: it drops the client from the
 * service's table, unregisters its domain, clears cached access results for its uid, and unlinks
 * itself.
 */
package app.openapi

import android.os.IBinder
import openbridge.ipc.ShellCallbackProxy

class BridgeDeathRecipient(val service: DebugOpenApi, val entry: ClientEntry) : IBinder.DeathRecipient {
    override fun binderDied() {
        // The client table and the registered flag change together under this lock, so other users
        // of the same lock see the removal and the unregistration as one step.
        synchronized(service.clients) {
            service.clients.remove(entry.uid)
            entry.registered = false
            service.shellService.unregister(entry.domain, entry.bridge)
        }
        OpenApiAccess.instance.clearCache(entry.uid)
        val target = entry.bridge.target
        // A cast or unlink failure is swallowed, because the client has already been removed by
        // this point.
        try {
            (target as ShellCallbackProxy).remote.unlinkToDeath(this, 0)
        } catch (e: Throwable) {
        }
    }
}
