/*
 * Adapts screen-client events to one of several components, with kind choosing both how target is
 * cast and how it reacts. Screen changes refresh, rebind or reload the chosen component, or
 * broadcast to remote callbacks for kinds 0 and 8. Fetch-state changes matter only to kinds 4, 5
 * and 8 and to any kind not listed, and on/off changes are ignored.
 */
package app.screen2

import android.os.RemoteException
import app.aidl.ScreenClient as IScreenCallback
import app.core.YumStmManager
import app.data.ScreenFetchState
import app.runtime.AppGlobals
import app.job.FunctionTask
import app.pkg2.AppUtils as MainThread
import app.pkg3.PackageReporter
import app.pkg3.PkgManager
import app.screen.ScreenCallback as IScreenObserver
import app.screen3.ScreenService2
import app.screen3.ScreenStateManager
import app.dispatch.DispatchConfigStore as BaseService
import monitor.BrightnessManager
import app.onoff.OnOffManager
import com.dorsazo.data.OnOffs
import com.dorsazo.data.ScreenInfo
import com.dorsazo.screen.ScreenService
import com.dorsazo.server.monitor.ActivityError

class ScreenEventDispatcher(private val kind: Int, private val target: Any) : ScreenEventListener {
  override fun onScreenChanged(info: ScreenInfo, apiStr:String) {
    when (kind) {
      0 -> {
        MainThread.check()
        val service = target as ScreenService
        service.refreshState()
        val callbacks = service.callbacks
        // Each beginBroadcast is matched by finishBroadcast, and a RemoteException from one
        // callback is swallowed so the remaining callbacks are still notified.
        val count = callbacks.beginBroadcast()
        for (i in 0 until count) {
          try {
            service.notifyClient(callbacks.getBroadcastItem(i) as IScreenCallback)
          } catch (_: RemoteException) {
          }
        }
        callbacks.finishBroadcast()
      }
      1 -> (target as YumStmManager).updateBind(info.bind, false)
      2 -> (target as BaseService).notifyChanged("screen-info-change", false)
      3 -> (target as ActivityError).updateWhiteList()
      4 -> (target as BrightnessManager).refresh()
      5 -> (target as OnOffManager).loadOnOffs()
      // A bound screen refreshes updates; on unbind, updates are pruned before the apps are
      // cleared.
      6 -> (target as PkgManager).apply { if (info.bind) refreshUpdates(true) else { pruneUpdates(); clearAppWhenUnbind() } }
      // Posted to the work runner instead of running on the caller's thread.
      7 -> AppGlobals.workRunner().post(FunctionTask((target as PackageReporter)::checkScreenAppInfos))
      8 -> {
        MainThread.check()
        val callbacks = (target as ScreenService2).callbacks
        val count = callbacks.beginBroadcast()
        for (i in 0 until count) {
          try {
            (callbacks.getBroadcastItem(i) as IScreenObserver).sendScreenInfo(info, apiStr)
          } catch (_: RemoteException) {
          }
        }
        callbacks.finishBroadcast()
      }
      else -> {
        // Any kind above 8 or below 0 lands here, in both callbacks.
        val manager = target as ScreenStateManager
        manager.updateSystemProps(manager.instCode)
        ScreenStateManager.onInfoChanged(manager)
      }
    }
  }

  /**
   * No kind reacts to on/off changes here.
   */
  override fun onOnOffChanged(list: List<OnOffs>) {
  }

  override fun onFetchStateChanged(state: ScreenFetchState) {
    when (kind) {
      0,1,2,3,6,7 -> {}
      4 -> {
        // Kinds 4 and 5 reload only when a fetch finishes with type "ok"; other states are
        // ignored.
        if(state.type=="ok") {
          (target as BrightnessManager).refresh()
        }
      }
      5 -> {
        if(state.type=="ok") {
          (target as OnOffManager).loadOnOffs()
        }
      }
      8 -> {
        MainThread.check()
        val callbacks = (target as ScreenService2).callbacks
        val count = callbacks.beginBroadcast()
        for (i in 0 until count) {
          try {
            (callbacks.getBroadcastItem(i) as IScreenObserver).sendStatus(state)
          } catch (_: RemoteException) {
          }
        }
        callbacks.finishBroadcast()
      }
      else -> {
        val manager = target as ScreenStateManager
        manager.updateSystemProps(manager.instCode)
        ScreenStateManager.onInfoChanged(manager)
      }
    }
  }
}
