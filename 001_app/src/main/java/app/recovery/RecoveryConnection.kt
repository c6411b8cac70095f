/*
 * Receives binding callbacks for two kinds of wait, chosen by the constructor used. In mode 0,
 * built with a RecoveryServiceClient, it caches the recovery interface on that client and opens
 * the ConditionVariable held in resultHolder. In mode 1 it performs one transaction on the bound
 * service, stores the string reply in resultHolder and opens the ConditionVariable passed as
 * owner. onNullBinding wakes the waiter in both modes so it does not sit out its timeout.
 */
package app.recovery

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.ConditionVariable
import android.os.IBinder
import android.os.Parcel
import app.runtime.AppGlobals
import app.job.FunctionTask
import kotlin.jvm.internal.Ref
import app.recovery2.RecoveryInterface as IRecovery

class RecoveryConnection: ServiceConnection {
    val resultHolder: Ref.ObjectRef<Any?>
    val owner: Any?
    val mode: Int

    constructor(owner: RecoveryServiceClient, resultHolder: Ref.ObjectRef<Any?>){
        mode = 0
        this.resultHolder = resultHolder
        this.owner = owner
    }

    constructor(resultHolder: Ref.ObjectRef<Any?>, owner: ConditionVariable){
        mode = 1
        this.resultHolder = resultHolder
        this.owner = owner
    }

    override fun onServiceConnected(p0: ComponentName?, p1: IBinder?) {
        when(mode){
            0 -> {
                // A null binder opens nothing, so the waiting getRecoveryService runs into its
                // 2-second timeout.
                p1?.let{
                    (owner!! as RecoveryServiceClient).run{
                        // Use the local implementation when in-process, otherwise wrap the binder
                        val localInterface = it.queryLocalInterface("com.dorsazo.recovery.IRecovery")
                        this.recoveryBinder = if (localInterface is IRecovery) {
                            localInterface
                        } else {
                            RecoveryProxy().also { proxy -> proxy.remote = it }
                        }
                        // Schedules the client's pendingUnbind 60 seconds after each connect.
                        AppGlobals.getMainScope().postDelayed(
                            FunctionTask(MethodRef(0, this, RecoveryServiceClient::class.java, "pendingUnbind", "pendingUnbind()V", 0, 0)),
                            60 * 1000L
                        )
                    }
                    (resultHolder.element as ConditionVariable).open()
                }
            }
            else -> {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken("com.dorsazo.server.aidl.IDorsazoService")
                    p1!!.transact(4, data, reply, 0)
                    // readException rethrows a remote failure. In that case the condition stays
                    // closed, while finally still recycles both parcels.
                    reply.readException()
                    resultHolder.element = reply.readString()
                    (owner!! as ConditionVariable).open()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }
        }
    }

    override fun onServiceDisconnected(p0: ComponentName?) {
        when(mode){
            else -> {
            }
        }
    }

    /**
     * In mode 0 recoveryBinder stays null, so the woken caller throws at once instead of waiting
     * out the timeout.
     */
    override fun onNullBinding(p0: ComponentName?) {
        when(mode){
            1 -> (owner!! as ConditionVariable).open()
            else -> {
                (resultHolder.element as ConditionVariable).open()
            }
        }
    }
}
