package app.console

import android.content.Context
import android.os.IBinder
import android.os.RemoteException
import app.core.ServiceBinderProvider
import app.profile.install.MultiDispatcher
import app.shell.ipc.ShellCallback
import app.shell.ipc.ShellCommandRunner
import app.shell.ipc.ShellHandler

class RemoteCallbackService : ServiceBinderProvider() {
    private val stub = ShellModuleStub(this)
    private val callbacks = HashMap<String, ShellCallback>()
    private val deathListeners = HashMap<String, DomainDeathRecipient>()
    /** The registered domains, each as a handler that runs its commands in the remote app. */
    val handlers: HashMap<String, ShellHandler>
        get() = synchronized(callbacks) {
            HashMap(callbacks.mapValues { RemoteDomainHandler(it.key, it.value) })
        }

    @JvmField
    val shell = MultiDispatcher(24, this)
    val owner: ShellCommandRunner get() = shell
    @JvmField
    var listener: ShellHandler? = null

    override fun getBinder(): IBinder {
        return stub
    }

    override fun attachContext(context: Context) {
        val router = ConsoleRouter2.lazyInstance.value
        listener = router.execSink
    }

    fun register(domain: String, callback: ShellCallback) {
        val tag = this
        val deathListener = DomainDeathRecipient(tag, domain, callback)
        try {
            // If linking fails, the remote side is already dead, so the callback is never stored.
            callback.asBinder().linkToDeath(deathListener, 0)
        } catch (ignored: RemoteException) {
            return
        }
        // A later register for the same domain replaces the earlier callback.
        synchronized(callbacks) {
            callbacks.put(domain, callback)
            deathListeners.put(domain, deathListener)
        }
        // The router learns the domain now, before any of its commands is listed.
        listener?.handleCommand(shell, domain, null)
    }

    fun registerCallback(domain: String, callback: ShellCallback) = register(domain, callback)

    fun unregister(domain: String, callback: ShellCallback) {
        val deathListener = synchronized(callbacks) {
            // Only drop the entry if it still belongs to this callback
            if (callbacks[domain] !== callback) {
                return
            }
            callbacks.remove(domain)
            deathListeners.remove(domain)
        }
        deathListener?.let { callback.asBinder().unlinkToDeath(it, 0) }
        // Reached only after this callback's entry was removed. The listener is called outside the
        // lock and skipped until attachContext has set it.
        listener?.onClosed(shell, domain, null)
    }
}
