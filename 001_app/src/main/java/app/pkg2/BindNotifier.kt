package app.pkg2

import app.runtime.AppGlobals

/**
 * Tells the registered listeners (ScreenManager's bind listener refetches the screen) that the
 * device's bind state may have changed; notifyChanged runs each once on the main loop.
 */
class BindNotifier private constructor() {
    private val listeners = ArrayList<Runnable>()

    @Synchronized
    fun register(listener: Runnable) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    @Synchronized
    fun unregister(listener: Runnable) {
        listeners.remove(listener)
    }

    fun notifyChanged() {
        val snapshot = synchronized(this) { ArrayList(listeners) }
        AppGlobals.getMainScope().post {
            for (listener in snapshot) listener.run()
        }
    }

    companion object {
        private val shared by lazy { BindNotifier() }

        @JvmStatic
        fun getInstance(): BindNotifier = shared
    }
}
