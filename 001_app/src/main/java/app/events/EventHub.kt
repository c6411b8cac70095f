package app.events

import app.runtime.AppGlobals
import app.job.FunctionTask

/**
 * The process-wide hub of the NFC/keyboard-wedge key: whoever reads a key publishes it here, and
 * observers (NfcModule) get it on the main loop; null means the key was taken away.
 */
class EventHub private constructor() {
    private val observers = ArrayList<(String?) -> Unit>()

    @Synchronized
    fun addObserver(observer: (String?) -> Unit) {
        if (observer !in observers) observers.add(observer)
    }

    @Synchronized
    fun removeObserver(observer: (String?) -> Unit) {
        observers.remove(observer)
    }

    /** Tells every observer the new key, on the main loop. */
    fun publish(key: String?) {
        val list = synchronized(this) { ArrayList(observers) }
        AppGlobals.getMainScope().post(FunctionTask { list.forEach { it(key) } })
    }

    companion object {
        private val shared by lazy { EventHub() }

        @JvmStatic
        fun getInstance(): EventHub = shared
    }
}
