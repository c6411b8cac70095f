/*
 * Sets the interactive flag through the power manager proxy and returns its result; a missing
 * binder or a RemoteException gives false.
 */
package app.openapi

import android.os.RemoteException

import adb.PowerManagerModule
import ipc.PowerManagerProxy

class FlagSetter(private val enabled: Boolean) : (String) -> Any {
    override fun invoke(it: String): Any {
        val module = PowerManagerModule.getInstance()
        val binder = module.binder as PowerManagerProxy?
        var result = false
        if (binder != null) {
            try {
                result = binder.setInteractive(enabled)
            } catch (e: RemoteException) {
                // a failed call is reported as false
            }
        }
        return result
    }
}
