/*
 * A Runnable whose tag picks one of two deferred start-up steps, casting obj to the type that step
 * needs, so an obj of the wrong type fails with ClassCastException. Tag 0, on API 28 and up,
 * requests an internet-capable network with a NetworkWatcher callback; any other tag asks the
 * ScreenManager for screen info and then config info.
 */
package app.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import app.screen3.ScreenManager
import com.dorsazo.server.ServerApp

class DeferredInitTask(
  private val tag: Int,
  private val obj: Any
) : Runnable {
  override fun run() {
      when (tag) {
          0 -> {
              if (Build.VERSION.SDK_INT >= 28) {
                  val app = obj as ServerApp
                  val cmgr = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                  cmgr.requestNetwork(NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), NetworkWatcher())
              }
          }
          else -> {
              (obj as ScreenManager).requestScreenInfo("dispatch-init")
              // The flag is set before checkConfigInfo runs, so that check already sees it as
              // true.
              obj.needConfigInfo = true
              obj.checkConfigInfo("dispatch-init")
          }
      }
  }
}
