/*
 * Base for a handle to one named module of the server. updateService asks the server for the
 * module's binder, converts it with toInterface, calls onModuleConnected and opens ready; a null
 * server clears module, closes ready and reports null. awaitModule checks the server state under
 * the server client's lock, returns a module already present, and otherwise blocks on ready for up
 * to millis off the main loop. Failures are reported as RemoteServiceException with a reason code.
 */
package dorsazo.client

import android.os.ConditionVariable
import android.os.IBinder
import android.os.IInterface
import android.os.RemoteException
import app.runtime.AppGlobals
import app.job.MessageLoop
import app.ipc.IDorsazoServer
import sorting.ActionBuilder

abstract class ModuleConnector(val moduleName: String) {
    var module: IInterface? = null
    val server: DorsazoServerClient = ActionBuilder.serverClient()
    val ready: ConditionVariable = ConditionVariable(false)

    @Throws(RemoteServiceException::class)
    fun awaitModule(millis: Long): IInterface {
        synchronized(server) {
            // State 3 means the server is bound; states 4, 5 and 6 fail with their own reason code.
            val state = server.getState()
            if (state == 3) {
                // Opening ready in state 3 means a bound server with no module yet does not wait:
                // block returns at once and code 4 is thrown.
                ready.open()
            } else if (state == 4) {
                throw RemoteServiceException(3)
            } else if (state == 5) {
                throw RemoteServiceException(2)
            } else if (state == 6) {
                throw RemoteServiceException(1)
            }
            if (null != this.module) {
                return this.module!!
            }
        }
        // Blocking on the main loop is refused with code 4, the same code as a timeout.
        if (MessageLoop.current() == AppGlobals.getMainScope()) {
            throw RemoteServiceException(4)
        }
        // Returns false when millis passes without ready opening.
        val opened = ready.block(millis)
        if (opened) {
            synchronized(server) {
                if (null != this.module) {
                    return this.module!!
                }
            }
        }
        throw RemoteServiceException(4)
    }

    abstract fun toInterface(iBinder: IBinder): IInterface

    @Throws(RemoteException::class)
    open fun onModuleConnected(module: IInterface) {}

    abstract fun onServiceChanged(iDorsazoServer: IDorsazoServer?)

    fun updateService(iDorsazoServer: IDorsazoServer?) {
        if (iDorsazoServer == null) {
            module = null
            ready.close()
            onServiceChanged(null)
            return
        }
        try {
            val iBinder = iDorsazoServer.getModule(moduleName)
            // A null module binder leaves module and ready as they were.
            if (iBinder != null) {
                module = toInterface(iBinder)
                onModuleConnected(module!!)
                ready.open()
                onServiceChanged(iDorsazoServer)
            }
        } catch (e: RemoteException) {
            // A failed getModule call is only printed; the previous module stays.
            e.printStackTrace()
        }
    }

}
