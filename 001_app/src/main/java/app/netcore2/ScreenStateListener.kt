/*
 * Calls manager.refetch(true) whenever the screen's bind flag differs from the last one seen, but
 * only when the app runs in one of the public environments. The first event always counts as a
 * change because lastBind starts null, and on-off and fetch-state events are ignored.
 */
package app.netcore2

import services.AppInfo
import app.data.ScreenFetchState
import app.screen2.ScreenEventListener
import com.dorsazo.data.OnOffs
import com.dorsazo.data.ScreenInfo

class ScreenStateListener(private val manager: NetCoreManager) : ScreenEventListener {
    private var lastBind: Boolean? = null

    override fun onScreenChanged(screen: ScreenInfo, apiName: String) {
        if (AppInfo.env !in NetCoreManager.publicEnvNames) {
            return
        }
        if (lastBind == null || lastBind != screen.bind) {
            lastBind = screen.bind
            manager.refetch(true)
        }
    }

    override fun onOnOffChanged(onOffs: List<OnOffs>) {
    }

    override fun onFetchStateChanged(state: ScreenFetchState) {
    }
}
