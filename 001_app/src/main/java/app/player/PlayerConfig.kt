package app.player

import adb.SystemPropertiesModule

/**
 * Settings the older players read at start: the orientation they lay out in
 * (persist.sys.dorsazo.player.orientation, 1 landscape .. 4 reverse portrait).
 */
object PlayerConfig {
    @JvmStatic
    fun setOrientation(orientation: Int) {
        SystemPropertiesModule.getInstance().setProperty("persist.sys.dorsazo.player.orientation", orientation.toString())
    }
}
