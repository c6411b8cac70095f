/*
 * Relays dispatch version updates to their consumers, with the kind code given at construction
 * choosing the behaviour. For kind 0 the target is a DispatchService, and each of its registered
 * remote callbacks receives a one-way binder transaction carrying a parceled DispatchVersion. For
 * kind 1 the target is a PkgManager, and for any other kind a ScreenManager. For those two,
 * onVersionsChanged compares each feature entry's remote version with the locally held one and
 * asks the manager to recheck. notifyCallbacksWithVersion acts only for kind 0.
 */
package app.dispatch

import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import app.ipc.IDispatchCallback
import app.pkg3.PkgManager
import app.screen3.ScreenManager
import com.dorsazo.data.DispatchVersion

class DispatchNotifier(val kind: Int, val target: Any) : VersionCallback {
  override fun notifyCallbacksWithVersion(id: Long, version: DispatchVersion?) {
    when (kind) {
      0 -> {
        val callbacks = (target as DispatchService).callbacks
        val count = callbacks.beginBroadcast()
        for (i in 0 until count) {
          try {
            val callback = callbacks.getBroadcastItem(i) as IDispatchCallback
            val transaction = callbacks.getBroadcastCookie(i) as Int
            // Only callbacks registered with an integer cookie of 2 or more get this transaction;
            // the others are skipped silently.
            if (transaction >= 2) {
              val data = Parcel.obtain()
              try {
                data.writeInterfaceToken("com.dorsazo.module.dispatch.IDispatchCallback")
                data.writeLong(id)
                // The parcel holds the interface token, the id, then a 1 or 0 flag, so the
                // receiver knows whether a version follows.
                if (version != null) {
                  data.writeInt(1)
                  version.writeToParcel(data, 0)
                } else {
                  data.writeInt(0)
                }
                // One-way with no reply parcel, so the call does not wait for the callee; a
                // RemoteException skips only this callback and the loop goes on.
                callback.remote.transact(2, data, null, IBinder.FLAG_ONEWAY)
              } finally {
                data.recycle()
              }
            }
          } catch (r: RemoteException) {
          }
        }
        // Closes the broadcast opened by beginBroadcast above, once the loop is done.
        callbacks.finishBroadcast()
      }
    }
  }

  override fun onVersionsChanged(version: DispatchVersion) {
    when (kind) {
      0 -> {
        val callbacks = (target as DispatchService).callbacks
        val count = callbacks.beginBroadcast()
        for (i in 0 until count) {
          try {
            val callback = callbacks.getBroadcastItem(i) as IDispatchCallback
            val data = Parcel.obtain()
            try {
              data.writeInterfaceToken("com.dorsazo.module.dispatch.IDispatchCallback")
              data.writeInt(1)
              version.writeToParcel(data, 0)
              // Transaction code 1 carries changed versions, while code 2 above carries the
              // id-tagged notice; the version is never null here, so the flag is fixed at 1.
              callback.remote.transact(1, data, null, IBinder.FLAG_ONEWAY)
            } finally {
              data.recycle()
            }
          } catch (r: RemoteException) {
          }
        }
        callbacks.finishBroadcast()
      }
      1 -> {
        target as PkgManager
        var entry = version.get("get_screen_white_apps")
        // A missing entry or version 0 counts as disabled. With a stored 3 and a remote 5 the
        // feature is enabled and rechecked; with a stored 5 it is only marked enabled. The inner
        // val shadows the parameter only inside this block, so later version.get calls still read
        // the parameter.
        if (entry != null && entry.version > 0) {
          val version = entry.version
          target.whiteAppsEnabled = true
          val last = target.whiteList.versionCode
          if (last < version) {
            target.whiteListCheckPending = true
            target.recheckWhiteList("dispatch-change[${last}-vs-${version}")
          }
        } else if (target.whiteAppsEnabled) {
          target.whiteAppsEnabled = false
          target.whiteListCheckPending = true
          target.recheckWhiteList("dispatch-disable")
        }
        entry = version.get("chk_rom_update")
        if (entry != null && entry.version > 0) {
          val version = entry.version
          target.romUpdateEnabled = true
          val last = target.romUpdateInfo.version
          if (last < version) {
            target.romCheckPending = true
            target.recheckRomUpdate("dispatch-change[${last}-vs-${version}")
          }
        } else if (target.romUpdateEnabled) {
          target.romUpdateEnabled = false
          target.romCheckPending = true
          target.recheckRomUpdate("dispatch-disable")
        }
        entry = version.get("chk_apk_update")
        if (entry != null && entry.version > 0) {
          val version = entry.version
          target.apkUpdateEnabled = true
          val last = target.appUpdateInfos.versionCode
          if (last < version) {
            target.updateCheckPending = true
            target.recheckApkUpdate("dispatch-change[${last}-vs-${version}")
          }
        } else if (target.apkUpdateEnabled) {
          target.apkUpdateEnabled = false
          target.updateCheckPending = true
          target.recheckApkUpdate("dispatch-disable")
        }
      }
      else -> {
        target as ScreenManager
        var entry = version.get("get_screen_info")
        if (entry != null && entry.version > 0) {
          val version = entry.version
          target.ready = true
          val info = target.screenInfo
          // Screen info not yet loaded counts as outdated, so any positive remote version requests
          // it.
          if (info == null || info.versionLong < version) {
            target.requestScreenInfo("dispatch-change[${info?.versionLong}-vs-${entry.version}")
          }
        } else if (target.ready) {
          target.ready = false
          target.requestScreenInfo("dispatch-disable")
        }
        entry = version.get("get_ds_func_config_info")
        if (entry != null && entry.version > 0) {
          val version = entry.version
          target.loaded = true
          val localVersion = target.configInfo?.version
          // Same rule as for screen info; a missing or older config also sets needConfigInfo
          // before checkConfigInfo runs.
          if (localVersion == null || localVersion < version) {
            target.needConfigInfo = true
            target.checkConfigInfo("dispatch-change[${localVersion}-vs-${entry.version}")
          }
        } else if (target.loaded) {
          target.loaded = false
          target.needConfigInfo = true
          target.checkConfigInfo("dispatch-disable")
        }
      }
    }
  }
}
