package app.bridge

import android.os.RemoteException
import app.binding.ParcelDecoder
import app.common.CommonUtils as Closer
import app.console.EthConfigCmd
import app.console.WifiConfigCmdHandler
import app.im.ImModuleService
import app.im.IImCallback
import app.util.StringFormat
import monitor.HdmiMonitor
import monitor.MonitorBackgroundTask as StorageLogTask
import app.im.ImManager

/**
 * One relay class serves several owners. The type value fixes how owner is cast: 0 ImClient, 1
 * ImModuleService, 2 HdmiMonitor, 3 EthConfigCmd, any other WifiConfigCmdHandler. A wrong pairing
 * throws ClassCastException.
 */
class ImEventRelay(val type: Int, val owner: Any) : MessageListener {

    private fun broadcastState(state: Int) {
        val service = owner as ImModuleService
        // Holding the service lock sets state and notifies callbacks as one step, so two
        // concurrent state changes cannot interleave their broadcasts.
        synchronized(service) {
            service.state = state
            val callbacks = service.callbacks
            val count = callbacks.beginBroadcast()
            for (i in 0 until count) {
                // A RemoteException from one callback is dropped so the remaining callbacks are
                // still notified.
                try {
                    (callbacks.getBroadcastItem(i) as IImCallback).onStateChanged(state)
                } catch (e: RemoteException) {
                }
            }
            // finishBroadcast has to follow every beginBroadcast, including when callbacks throw.
            callbacks.finishBroadcast()
        }
    }

    override fun onStateChanged(state: Int) {
        when (type) {
            0 -> {
                val client = owner as ImClient
                synchronized(client) {
                    val old = client.state
                    // A repeated state returns early, without logging and without notifying
                    // listeners.
                    if (old == state) return
                    val s = "ImClient~ onStateChanged: " + Closer.stateName(old) + " -> " + Closer.stateName(state)
                    if (ParcelDecoder.isLoggable()) {
                        ParcelDecoder.logWarning("im", null, s, null)
                    }
                    client.state = state
                }
                // Listeners run after the synchronized block, so they are called without the
                // client lock held.
                val listeners = StringFormat.iterate(client.stateListeners, client.stateListeners)
                while (listeners.hasNext()) {
                    (listeners.next() as MessageListener).onStateChanged(state)
                }
            }
            1 -> broadcastState(state)
            // Owners of type 2 and above act only on state 5 and ignore every other state.
            2 -> if (state == 5) {
                val handler = (owner as HdmiMonitor).reportHandler
                handler?.post(StorageLogTask(0))
            }
            3 -> if (state == 5) {
                val cmd = owner as EthConfigCmd
                cmd.pendingRollback?.run()
                // Clearing the field after running it makes each pending callback fire at most
                // once.
                cmd.pendingRollback = null
            }
            else -> if (state == 5) {
                val handler = owner as WifiConfigCmdHandler
                handler.rollbackCallback?.run()
                handler.rollbackCallback = null
                handler.stateCallback?.run()
                handler.stateCallback = null
            }
        }
    }

    override fun onNewMsg(from: String, msg: String) {
        when (type) {
            0 -> {
                val client = owner as ImClient
                val interceptors = StringFormat.iterate(client.msgListeners, client.msgListeners)
                while (interceptors.hasNext()) {
                    val interceptor = interceptors.next() as Validator
                    // The first interceptor that returns true consumes the message. Later
                    // interceptors and all listeners never see it.
                    if (!interceptor.matches(from, msg)) {
                        continue
                    }
                    val s = "ImClient~ onNewMsg, interrupt by " + interceptor + ", from:" + from + ", msg:" + msg
                    if (ParcelDecoder.isLoggable()) {
                        ParcelDecoder.logWarning("im", null, s, null)
                    }
                    return
                }
                // Messages that are not intercepted go to stateListeners, the same list that
                // receives state changes.
                val listeners = StringFormat.iterate(client.stateListeners, client.stateListeners)
                while (listeners.hasNext()) {
                    (listeners.next() as MessageListener).onNewMsg(from, msg)
                }
            }
            1 -> {
                val callbacks = (owner as ImModuleService).callbacks
                val count = callbacks.beginBroadcast()
                for (i in 0 until count) {
                    try {
                        (callbacks.getBroadcastItem(i) as IImCallback).onNewMsg(from, msg)
                    } catch (e: RemoteException) {
                    }
                }
                callbacks.finishBroadcast()
            }
            2 -> {
                val monitor = owner as HdmiMonitor
                // The sender is recorded for every message, including ones that match no command.
                monitor.lastEvent = from
                if (msg == "dumpsys hdmi mem") {
                    ImManager.instance.sendMsg(from, monitor.hdmiRecords.getRecentRecords(100))
                } else if (msg == "dumpsys hdmi db") {
                    ImManager.instance.sendMsg(from, monitor.hdmiRecordsBackup.getRecentRecords(10))
                } else if (msg.contains("cmd") && msg.contains("hdmi_debug")) {
                    ParcelDecoder.logWarning("HdmiMonitor", null, "[onNewMsg][Change To Demo]", null)
                    monitor.stateLocked = !monitor.stateLocked
                }
            }
            else -> {
            }
        }
    }
}
