/*
 * Applies one of three named toggles through a setting or a system property and returns that
 * call's result; any other name, including null, returns false without writing.
 */
package app.openapi

import adb.InterfaceModules

class InterfaceToggle(private val name: String?, private val settings: InterfaceModules, private val disabled: Boolean) : (String) -> Any {
    override fun invoke(it: String): Any {
        return when (name) {
            "wifi" -> settings.settings.putSetting(3, "wifi_permanently_disable", if (disabled) "0" else "1")
            "usb" -> settings.properties.setProperty("persist.sys.disableUsb", if (disabled) "0" else "1")
            "remote-ir" -> settings.properties.setProperty("persist.sys.ir_control", if (disabled) "0" else "1")
            else -> false
        }
    }
}
