package app.pkg2

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import app.base.EventCallback
import app.binding.ParcelDecoder
import app.ipc.SystemEventReceiver
import app.runtime.AppGlobals

/**
 * The device's network state, kept from CONNECTIVITY_ACTION (SystemEventReceiver kind 4 calls
 * dispatch). Listeners hear of a change only when the connection, type or name really changed;
 * sendNuclearBroadcast forces one notification even without a change.
 */
class Broadcaster private constructor(@JvmField val context: Context) {
    private val listeners = ArrayList<Any>()
    private var connected = false
    private var type = ""
    private var name = ""
    private var iface: String? = null
    private var started = false

    private fun ensureStarted() {
        if (started) return
        started = true
        readState()
        context.registerReceiver(SystemEventReceiver(4, this), IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        context.registerReceiver(SystemEventReceiver(4, this), IntentFilter(AppGlobals.getPackageName() + ".action_self_network_check"))
    }

    /** Reads the current state; returns true when it differs from the kept one. */
    @Synchronized
    private fun readState(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo
        val nowConnected = info != null && info.isConnected
        val nowType = info?.typeName ?: ""
        val nowName = info?.extraInfo ?: ""
        val network = cm.activeNetwork
        iface = if (network == null) null else cm.getLinkProperties(network)?.interfaceName
        val changed = nowConnected != connected || nowType != type || nowName != name
        connected = nowConnected
        type = nowType
        name = nowName
        return changed
    }

    fun isConnected(): Boolean {
        ensureStarted()
        return connected
    }

    fun hasNetwork(): Boolean = isConnected()

    fun networkType(): String {
        ensureStarted()
        return type
    }

    fun getNetworkType(): String = networkType()

    fun networkName(): String {
        ensureStarted()
        return name
    }

    /** The name of the interface carrying the active network, or null with no network. */
    fun activeInterface(): String? {
        ensureStarted()
        readState()
        return iface
    }

    fun addListener(listener: EventCallback) = add(listener)

    fun addListener(listener: () -> Unit) = add(listener)

    fun register(listener: ConnectivityListener) = add(listener)

    fun removeListener(listener: Any) {
        AppUtils.assertMainThread()
        listeners.remove(listener)
    }

    private fun add(listener: Any) {
        ensureStarted()
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    /** Called on each connectivity broadcast. */
    fun dispatch() {
        if (readState()) notifyListeners()
    }

    /** Announces the current state to every listener even though nothing was seen to change. */
    fun sendNuclearBroadcast() {
        readState()
        notifyListeners()
    }

    private fun notifyListeners() {
        val isConnected = connected
        val typeName = type
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logWarning("Network", null, "network changed, connected: $isConnected, type: $typeName, name: $name", null)
        }
        AppGlobals.getMainScope().post(app.job.FunctionTask {
            for (listener in ArrayList(listeners)) {
                @Suppress("UNCHECKED_CAST")
                when (listener) {
                    is EventCallback -> listener.onEvent(iface, isConnected)
                    is ConnectivityListener -> listener.onConnectivityChanged(typeName, isConnected)
                    is Function0<*> -> (listener as () -> Unit).invoke()
                }
            }
            Unit
        })
    }

    companion object {
        @JvmField
        val instance = Broadcaster(AppGlobals.getAppContext())

        @JvmStatic
        fun getInstance(): Broadcaster = instance

        @JvmStatic
        fun get(): Broadcaster = instance
    }
}
