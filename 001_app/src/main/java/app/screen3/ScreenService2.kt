package app.screen3

import android.content.Context
import android.os.IBinder
import android.os.RemoteException

import app.core.ServiceBinderProvider
import app.core.ConfigDispatcher
import app.job.FunctionTask
import app.pkg2.AppUtils
import app.runtime.AppGlobals
import app.screen.ScreenCallback
import app.screen2.ScreenCallbackList
import app.screen2.ScreenEventDispatcher
import monitor.SystemApiImpl
import monitor.UrgentManager

class ScreenService2 : ServiceBinderProvider() {
    @JvmField var screenStore: UrgentManager? = null
    @JvmField val dataStore: ScreenManager = ScreenManager.instance
    // The on/off source the module answers getOnOffs from; OnOffManager puts itself here.
    @JvmField
    var listener: ScreenSettings = SystemApiImpl(5)
    @JvmField val callbacks: ScreenCallbackList = ScreenCallbackList(0)
    val binder: ScreenModuleStub = ScreenModuleStub(this)
    /** Work to run when an app's screen callback dies (see UidWatch). */
    val lock: UidWatch = UidWatch()
    val updateHandler: ScreenEventDispatcher = ScreenEventDispatcher(8, this)
    val refreshHandler: ConfigDispatcher = ConfigDispatcher(4, this)

    override fun getBinder(): IBinder {
        return binder
    }

    override fun attachContext(context: Context) {
        // Setup is posted to the main scope rather than run inside attachContext.
        AppGlobals.mainScope.post(FunctionTask(::setup))
    }

    /** Listens to the screen manager (screen and config changes go to the callbacks) and the urgent mode. */
    private fun setup() {
        dataStore.addScreenListener(updateHandler)
        dataStore.addConfigListener(refreshHandler)
        screenStore = UrgentManager.instance
    }

    fun onOnOffsChanged(onOffs: List<*>) = notifyScreenOnOff(onOffs)

    fun notifyScreenOnOff(onOffs: List<*>) {
        // Callbacks are delivered on the main thread only.
        AppUtils.assertMainThread()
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
