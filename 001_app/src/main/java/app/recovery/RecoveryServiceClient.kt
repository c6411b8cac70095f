/*
 * Keeps one lazily bound connection to a recovery service and hands out its interface.
 * getRecoveryService reuses the cached binder, or it posts a kind-0 BackgroundTask to bind on the
 * main scope and blocks up to 2 seconds for RecoveryConnection to signal. bindCondition marks a
 * bind in flight. lastUsedTime drives scheduleUnbind, which releases the binding once 60 seconds
 * pass without use.
 */
package app.recovery

import android.content.Intent
import android.os.ConditionVariable
import android.os.IInterface
import android.os.SystemClock
import app.binding.ParcelDecoder
import app.job.FunctionTask
import app.runtime.AppGlobals
import java.io.IOException
import kotlin.jvm.internal.Ref
import app.recovery2.RecoveryInterface as IRecovery

class RecoveryServiceClient {
    var lastUsedTime: Long = 0L
    /**
     * Non-null exactly while a bind is pending; getRecoveryService sets and clears it. A kind-0
     * task whose condition no longer matches this value skips binding.
     */
    var bindCondition: ConditionVariable? = null
    var connection: RecoveryConnection? = null
    var recoveryBinder: IRecovery? = null
    val intent: Intent

    init{
        intent = Intent()
        intent.setPackage("com.dorsazo.server_recovery")
        intent.setClassName(
            "com.dorsazo.server_recovery",
            "com.dorsazo.server_recovery.RecoveryService"
        )
    }

    fun destroyBinder() {
        if (ParcelDecoder.isLogEnabled()) {
            ParcelDecoder.logCriticalInfo("RecoveryService", null, "destroyBinder...", null)
        }

        synchronized(this){
            // Cleanup runs only for a recorded connection, and unbind errors are swallowed.
            // Clearing recoveryBinder forces the next getRecoveryService to bind again.
            if (connection != null) {
                try {
                    AppGlobals.getAppContext().unbindService(connection!!)
                } catch (e: Throwable){
                }
                connection = null
                recoveryBinder = null
            }
        }
    }

    companion object{
        @JvmStatic
        fun scheduleUnbind(serviceClient: RecoveryServiceClient){
            synchronized(serviceClient){
                val now = SystemClock.uptimeMillis()
                val deltaTime = now - serviceClient.lastUsedTime
                // Example: a last use 45,000 ms ago reposts pendingUnbind after 15,000 ms; at
                // 60,000 ms or more the binding is destroyed now.
                if (deltaTime >= 60 * 1000)
                    serviceClient.destroyBinder()
                else{
                    AppGlobals.getMainScope().postDelayed(
                        FunctionTask(MethodRef(0, serviceClient, RecoveryServiceClient::class.java, "pendingUnbind", "pendingUnbind()V", 0, 1)),
                            60 * 1000 - (now - serviceClient.lastUsedTime)
                    )
                }
            }
        }
    }

    @Throws(IOException::class)
    fun getRecoveryService(): IInterface {
        val context = AppGlobals.getAppContext()
        val condVar: Ref.ObjectRef<ConditionVariable> = Ref.ObjectRef()

        synchronized(this) {
            lastUsedTime = SystemClock.uptimeMillis()
            val srv = recoveryBinder
            if (srv != null)
                return srv
            else if (bindCondition != null) {
                throw IOException("Ongoing bind, pls wait")
            }else{
                ConditionVariable(false).let{
                    condVar.element = it
                    bindCondition = it
                }
            }
        }

        AppGlobals.getMainScope().post(
            FunctionTask(
                BackgroundTask(
                context,
                this,
                condVar,
                0
            )
            )
        )

        // The condition is opened by the bind task or by RecoveryConnection. A true result with no
        // binder means the bind was refused or returned a null binding.
        if (condVar.element!!.block(2000)){
            synchronized(this) {
                bindCondition = null
                return recoveryBinder ?: run {
                    if (connection != null) {
                        context.unbindService(connection!!)
                        connection = null
                    }
                    throw IOException("Can't bind recovery service")
                }
            }
        }else{
            // On timeout any connection is unbound and bindCondition cleared, so a bind task that
            // has not run yet skips its bindService.
            synchronized(this) {
                if (connection != null) {
                    context.unbindService(connection!!)
                    connection = null
                    recoveryBinder = null
                }
                bindCondition = null
            }
        }
        throw IOException("Wait recovery service timeout")
    }
}
