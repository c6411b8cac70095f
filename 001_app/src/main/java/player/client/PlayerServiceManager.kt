package player.client

import android.content.Context
import android.os.Binder
import android.os.ConditionVariable
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import app.binding.ParcelDecoder
import app.parcel.ParcelHolder
import app.pkg2.ServiceConnector

/**
 * Client of the player app's service (com.dorsazo.player): connects on start, and answers how much
 * storage the player's cache takes per partition (getCacheUsage, one ParcelHolder per partition).
 * readyGate opens once connected and closes when the connection is lost.
 */
class PlayerServiceManager(packageName: String, className: String, logTag: String) :
    ServiceConnector(packageName, className, logTag) {
    /** Reconnect attempts; -1 means keep trying. */
    @JvmField
    var retryCount = 0
    /** Whether the client wants to be connected at all (start does nothing otherwise). */
    @JvmField
    var shouldConnect = false
    @JvmField
    val readyGate = ConditionVariable()

    fun start() {
        if (!shouldConnect) return
        bind(null)
    }

    fun stop() {
        unbind()
    }

    fun bind(context: Context?) {
        if (!bindToService()) {
            ParcelDecoder.logWarning(logTag, "bind ${serviceIntent.component} failed")
        }
    }

    fun unbind() {
        unbindIfBound()
        readyGate.close()
    }

    override fun onStateChanged(newState: Int) {
        // 3 is connected.
        if (newState == 3) readyGate.open() else readyGate.close()
    }

    override fun onDisconnected() {
        readyGate.close()
    }

    override fun asInterface2(binder: IBinder?): IInterface? {
        if (binder == null) return null
        return binder.queryLocalInterface(DESCRIPTOR) ?: object : IInterface {
            override fun asBinder(): IBinder = binder
        }
    }

    /** The player's cache use per partition, null when not connected or the call failed. */
    fun getCacheUsage(): List<ParcelHolder>? {
        val remote = synchronized(this) { binder }?.asBinder() ?: return null
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            data.writeInterfaceToken(DESCRIPTOR)
            remote.transact(TRANSACTION_GET_CACHE_USAGE, data, reply, 0)
            reply.readException()
            reply.createTypedArrayList(ParcelHolder.CREATOR)
        } catch (e: Throwable) {
            ParcelDecoder.logWarning(logTag, "getCacheUsage failed: $e")
            null
        } finally {
            reply.recycle()
            data.recycle()
        }
    }

    companion object {
        const val DESCRIPTOR = "com.dorsazo.player.server.IPlayerService"
        const val TRANSACTION_GET_CACHE_USAGE = Binder.FIRST_CALL_TRANSACTION

        @JvmField
        @Volatile
        var instance: PlayerServiceManager? = null
    }
}
