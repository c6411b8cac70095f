package util

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import app.pkg2.ServiceConnector

/**
 * The ServiceConnection of a bind; kind 4 serves a ServiceConnector (owner): a connected binder
 * is turned into its interface, watched for death, stored, and the connector moves to connected
 * (3) and wakes awaitBinder; a disconnect clears it and moves it to disconnected (1) while the
 * system rebinds.
 */
class BindCallback(@JvmField val kind: Int, @JvmField val owner: Any?) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        val connector = owner as ServiceConnector
        connector.cancelTimeout()
        val iface = try {
            if (service == null) null else connector.asInterface2(service)
        } catch (e: RemoteException) {
            null
        }
        if (service == null || iface == null) {
            connector.setState(6)
            return
        }
        try {
            service.linkToDeath(connector.deathRecipient, 0)
        } catch (e: RemoteException) {
            // Already dead: the system calls onServiceDisconnected next.
            return
        }
        synchronized(connector) {
            connector.binder = iface
        }
        connector.connectLock.open()
        connector.setState(3)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        val connector = owner as ServiceConnector
        synchronized(connector) {
            val binder = connector.binder ?: return@synchronized
            try {
                binder.asBinder().unlinkToDeath(connector.deathRecipient, 0)
            } catch (ignore: Throwable) {
            }
            connector.binder = null
            connector.connectLock.close()
            connector.onConnectionReset()
            connector.onDisconnected()
        }
        connector.setState(1)
    }
}
