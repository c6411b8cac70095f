package app.core

import com.dorsazo.data.ConfigInfo

/** Told each time the screen's config changes (ScreenClient.configListeners). */
interface ConfigListener {
    fun onConfigChanged(config: ConfigInfo)

    /** One extra key/info pair the screen forwards with its config (ScreenForwarder). */
    fun onConfigExtraInfo(key: String, info: String) {}
}
