package app.core

import com.dorsazo.data.ConfigInfo

/** Told each time the screen's config changes (ScreenClient.configListeners). */
interface ConfigListener {
    fun onConfigChanged(config: ConfigInfo)
}
