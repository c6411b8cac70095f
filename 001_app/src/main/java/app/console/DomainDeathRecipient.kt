package app.console

import android.os.IBinder
import app.shell.ipc.ShellCallback

class DomainDeathRecipient(
    private val owner: RemoteCallbackService,
    private val domain: String,
    private val callback: ShellCallback
) : IBinder.DeathRecipient {
    /**
     * Runs when the callback's process dies and removes its domain registration.
     */
    override fun binderDied() {
        owner.unregister(domain, callback)
    }
}
