package actions

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Broadcast receiver that hands every received intent to the callbacks added to it. kind tells
 * instances apart in dumps; T is the type of the value a callback returns (ignored here).
 */
open class ActionReceiver<T>(val kind: Int) : BroadcastReceiver() {
    val callbacks = CopyOnWriteArrayList<(Context, Intent) -> T>()

    fun addCallback(callback: (Context, Intent) -> T) {
        callbacks.addIfAbsent(callback)
    }

    fun removeCallback(callback: (Context, Intent) -> T) {
        callbacks.remove(callback)
    }

    override fun onReceive(context: Context, intent: Intent) {
        for (callback in callbacks) {
            callback(context, intent)
        }
    }

    override fun toString(): String = "ActionReceiver-$kind"
}
