package app.screen2

import app.data.ScreenFetchState
import app.binding.ParcelDecoder as Tools
import com.dorsazo.data.ScreenInfo
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.OnOffs

class ScreenForwarder(val client: ScreenClient) {
  fun setScreen(info: ScreenInfo, str:String) = setScreenInfo(client, info, str, false)

  // What the screen impls deliver (see ScreenImpl), on the client's main loop.
  fun onChanged(info: ScreenInfo, str: String) = setScreen(info, str)

  fun onFetchStateChanged(state: ScreenFetchState) = setState(state)

  fun onConfigChanged(config: ConfigInfo) = setConfigInfo(client, config, false)

  @Suppress("UNCHECKED_CAST")
  fun onOnOffChanged(list: List<*>) = setOnOffs(client, list as List<OnOffs>, false)

  /** A key/info pair from the config (e.g. a default resource downloaded) goes to the config listeners. */
  fun onConfigExtraInfo(key: String, info: String) {
    client.configListeners.forEach { (it as? app.core.ConfigDispatcher)?.dispatchKeyInfo(key, info) }
  }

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
