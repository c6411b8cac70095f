package app.im

import android.os.RemoteException
import app.aidl.ImClient
import app.bridge.MessageListener
import app.common.CommonUtils
import com.dorsazo.server.im.ImService

class ImStatusListener(@JvmField val service: ImService) : MessageListener {

    @JvmField
    var status = "disconnected"

    override fun onStateChanged(state: Int) {
        val newStatus = when(state) {
            2, 3, 4 -> "connecting"
            5 -> "logined"
            6 -> "loginByOther"
            7 -> "connect_error"
            8 -> "wait_network"
            else -> "disconnected"
        }
        val old: String?
        synchronized(this) {
            old = status
            status = newStatus
        }
        val broadcastItems = service.callbackList
        var i = 0
        val N = broadcastItems.beginBroadcast()
        while (i < N) {
            try {
                (broadcastItems.getBroadcastItem(i) as ImClient).onStatusChanged(old, newStatus)
            } catch (e: RemoteException) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
            i++
        }
        broadcastItems.finishBroadcast()
    }

    override fun onNewMsg(from: String, msg: String) {
        val newMsg = CommonUtils.parseJsonObject(msg)?.toString() ?: msg
        val broadcastItems = service.callbackList
        var i = 0
        val N = broadcastItems.beginBroadcast()
        while (i < N) {
            try {
                (broadcastItems.getBroadcastItem(i) as ImClient).onMessageReceived(from, newMsg)
            } catch (e: RemoteException) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
            i++
        }
        broadcastItems.finishBroadcast()
    }
}
