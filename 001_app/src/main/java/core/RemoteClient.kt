package core

import ashy.earl.common.util.ListenerList
import remote.RemoteListener

/**
 * The client side of a remote service that calls back into the server. The callback is registered
 * once a service is bound and at least one listener waits for it; the callback hands each event to
 * the listeners.
 */
class RemoteClient private constructor() {
    /** The bound service: a remote that takes one callback. */
    interface Service {
        fun registerCallback(callback: Callback)
    }

    fun interface Callback {
        fun onEvent(event: String)
    }

    @JvmField
    val listeners = ListenerList<RemoteListener>()

    @JvmField
    var service: Service? = null

    @JvmField
    var registered = false

    @JvmField
    val callback = Callback { event -> for (l in listeners.items) l.onEvent(event) }

    companion object {
        private val instance = RemoteClient()

        @JvmStatic
        fun getInstance(): RemoteClient = instance
    }
}
