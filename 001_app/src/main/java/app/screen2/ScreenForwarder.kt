package app.screen2

import app.data.ScreenFetchState
import app.binding.ParcelDecoder as Tools
import com.dorsazo.data.ScreenInfo

class ScreenForwarder(val client: ScreenClient) {
  fun setScreen(info: ScreenInfo, str:String) = setScreenInfo(client, info, str, false)

  fun setState(state: ScreenFetchState) {
    synchronized(client) {
      if (client.state == state) return
      client.state = state
    }
    // Listeners run outside the lock and only when the state actually changed; a repeated state is
    // dropped.
    client.screenListeners.forEach { it.onFetchStateChanged(state) }
    val s = "ScreenClient~ fetchStateChanged: $state"
    if (Tools.logEnabled()) Tools.logD("screen", null, s, null)
  }
}
