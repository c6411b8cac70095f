package app.bridge

import app.binding.ParcelDecoder
import ashy.earl.common.util.ListenerList
import app.runtime.AppGlobals
import sorting.ActionBuilder
import app.util.StringFormat

class ImClient {
    var impl: RemoteVerifier? = null

    /**
     * The initial value is 1. Because the relay skips unchanged states, a first report of 1
     * reaches no listener.
     */
    var state = 1

    val stateListeners: ListenerList<MessageListener> = ListenerList()

    val msgListeners: ListenerList<Validator> = ListenerList()

    val stateCallback: EventRelay = EventRelay(0, this)

    val msgCallback: ImEventRelay = ImEventRelay(0, this)

    init {
        ActionBuilder.serverClient().addListener { updateImpl("server-pkg-changed") }
    }

    fun sendMsg(to: String, msg: String) {
        try {
            val a1 = this.impl
            // With no impl the send counts as failed. It is logged and no exception is raised.
            val success = if (a1 != null) a1.checkPermission(to, msg) else false
            val s = "ImClient~ sendMsg " + (if (success) "ok" else "failed") + ", to:" + to + ", msg:" + msg
            if (ParcelDecoder.isLoggable()) {
                ParcelDecoder.logWarning("im", null, s, null)
            }
        } catch (e1: Throwable) {
            val s = StringFormat.concat("ImClient~ sendMsg error, to:", to, ", msg:", msg)
            if (ParcelDecoder.isLoggable()) {
                ParcelDecoder.logWarning("im", e1, s, null)
            }
        }
    }

    /**
     * Picks OldImImpl or IpcImImpl based on useOldIm(). If the current impl is already the wanted
     * kind, it returns with no log. Otherwise the old impl is torn down before the new one is
     * created. The listener is set before register or attach, so the earliest events reach the
     * relay.
     */
    fun updateImpl(reason: String) {
        val oldImpl = this.impl
        val useOld = ActionBuilder.serverClient().useOldIm()
        val listener = this.msgCallback
        if (useOld) {
            if (oldImpl != null) {
                if (oldImpl is OldImImpl) return
                oldImpl.teardown()
            }
            val oldImpl2 = OldImImpl()
            oldImpl2.listener = listener
            oldImpl2.register(AppGlobals.getAppContext())
            this.impl = oldImpl2
            val impInfo = "ImClient~ updateImpl use old im impl by " + reason
            if (ParcelDecoder.isLoggable()) {
                ParcelDecoder.logWarning("im", null, impInfo, null)
            }
        } else {
            if (oldImpl != null) {
                if (oldImpl is IpcImImpl) return
                oldImpl.teardown()
            }
            val newImpl = IpcImImpl()
            newImpl.listener = listener
            ActionBuilder.serverClient().attach(newImpl)
            this.impl = newImpl
            val impInfo = "ImClient~ updateImpl use ipc im impl by " + reason
            if (ParcelDecoder.isLoggable()) {
                ParcelDecoder.logWarning("im", null, impInfo, null)
            }
        }
    }

    companion object {
        @JvmField
        val logger = lazy { ImClient() }
    }
}
