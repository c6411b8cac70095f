package app.screen3

import android.content.Context
import android.os.IBinder
import android.os.RemoteException

import androidx.room.r_2
import app.action.ServiceAction
import app.core.ServiceBinderProvider
import app.collection.ArrayCollection
import app.core.ConfigDispatcher
import app.job.FunctionTask
import app.pkg2.AppUtils
import app.runtime.AppGlobals
import app.screen.ScreenCallback
import app.screen2.ScreenEventDispatcher
import monitor.SystemApiImpl
import monitor.UrgentManager

class ScreenService2 : ServiceBinderProvider() {
    var urgentManager: UrgentManager? = null
    val screenManager: ScreenManager = ScreenManager.instance
    var handler: ScreenHandler = SystemApiImpl(5)
    val entries: ArrayCollection = ArrayCollection(0)
    val callbackList: r_2 = r_2(2, this)
    val binder: ScreenServiceBinder = ScreenServiceBinder(this)
    val updateHandler: ScreenEventDispatcher = ScreenEventDispatcher(8, this)
    val refreshHandler: ConfigDispatcher = ConfigDispatcher(4, this)

    override fun onBind(): IBinder {
        return binder
    }

    override fun onCreate(context: Context) {
        // Setup is posted to the main scope rather than run inside onCreate.
        AppGlobals.mainScope.post(FunctionTask(ServiceAction(3, this)))
    }

    fun notifyScreenOnOff(onOffs: List<*>) {
        // Callbacks are delivered on the main thread only.
        AppUtils.assertMainThread()
        val callbacks = callbackList
        val itemCount = callbacks.beginBroadcast()
        var i = 0
        while (i < itemCount) {
            try {
                val c = callbacks.getBroadcastItem(i)
                val id = callbacks.getBroadcastCookie(i)

                // Only RemoteException is caught around each item, so one failing remote callback
                // does not stop delivery to the rest.
                val n = c!! as ScreenCallback

                // Only callbacks registered with protocol version 3 or later receive on/off lists
                if ((id as CallbackCookie).version >= 3) {
                    n.sendScreens(onOffs)
                }
            } catch (e: RemoteException) {
            }
            i++
        }
        callbacks.finishBroadcast()
    }
}
