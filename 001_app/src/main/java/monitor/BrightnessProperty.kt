/*
 * Exposes a display's backlight level as an android.util.Property named "brightness", so
 * property-driven code can read and write it on a PictureControl. A static flag on
 * BrightnessManager picks the source for both get and set: either the "setting_screen_backlight"
 * system setting or the control's own backlight.
 */
package monitor

import adb.SettingsModule
import android.provider.Settings
import android.util.Property
import app.console.PictureControl

class BrightnessProperty(val manager: BrightnessManager) : Property<PictureControl, Int>(Int::class.java, "brightness") {
        private fun readBrightness(api: PictureControl): Int {
            if (BrightnessManager.useSettingBacklight) {
                return try {
                    Settings.System.getInt(manager.contentResolver, "setting_screen_backlight")
                } catch (e: Settings.SettingNotFoundException) {
                    // A missing setting reads as 100 rather than throwing to the caller.
                    100
                }
            }
            
            return api.getBacklight()
        }

        override fun get(o: PictureControl): Int {
            return readBrightness(o)
        }

        override fun set(o: PictureControl, value: Int) {
            if (BrightnessManager.useSettingBacklight) {
                SettingsModule.instance.putSetting(1, "setting_screen_backlight", value.toString())
                return
            }
            o.setBacklight(value)
        }
    }
