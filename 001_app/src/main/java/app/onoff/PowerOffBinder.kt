package app.onoff

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import app.ipc.IOnOff
import app.job.FunctionTask
import app.runtime.AppGlobals

/**
 * What the power-off count-down screen (ActivityPowerOff) talks to: isEnabled (1) tells whether the
 * schedule still says off, turnOff (2) that the screen is up (no more re-showing), turnOn (3) that
 * the count-down ran out (power off now), toggle (4) the same from the button.
 */
class PowerOffBinder(@JvmField val manager: OnOffManager) : Binder(), IOnOff {
    init {
        attachInterface(this, DESCRIPTOR)
    }

    override fun asBinder(): IBinder = this

    override fun isEnabled(): Boolean = manager.isOff()

    override fun turnOff() {
        AppGlobals.getMainScope().post(FunctionTask {
            manager.uiTask?.cancel()
            manager.uiTask = null
        })
    }

    override fun turnOn() {
        AppGlobals.getMainScope().post(FunctionTask { manager.powerOff() })
    }

    override fun toggle() = turnOn()

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code in 1..4) {
            data.enforceInterface(DESCRIPTOR)
            when (code) {
                1 -> {
                    val enabled = isEnabled()
                    reply?.writeNoException()
                    reply?.writeInt(if (enabled) 1 else 0)
                }
                2 -> { turnOff(); reply?.writeNoException() }
                3 -> { turnOn(); reply?.writeNoException() }
                else -> { toggle(); reply?.writeNoException() }
            }
            return true
        }
        if (code == INTERFACE_TRANSACTION) {
            reply?.writeString(DESCRIPTOR)
            return true
        }
        return super.onTransact(code, data, reply, flags)
    }

    companion object {
        const val DESCRIPTOR = "com.dorsazo.server.IOnOff"

        @JvmField
        val id = 0
    }
}
