/*
 * Enables or disables one accessibility service through SettingsModule by rewriting the
 * colon-separated enabled_accessibility_services setting and the accessibility_enabled flag. The
 * invoke argument is unused.
 */
package app.openapi

import android.content.ComponentName

import adb.SettingsModule

class AccessibilityToggle(private val componentName: String, private val enabled: Boolean) : (String) -> Any {
    override fun invoke(it: String): Any {
        var success: Boolean = false
        // An unparseable component name writes nothing and returns false; otherwise the result is
        // true whatever the writes return.
        val component = ComponentName.unflattenFromString(componentName)
        if (component != null) {
            success = true
            val module = SettingsModule.getInstance()
            val enabledServices = module.getSetting(2, "enabled_accessibility_services") ?: ""
            val servicesList = enabledServices.split(":").filter { it.isNotEmpty() }
            // The set drops empty entries and duplicates while keeping their order, so enabling a
            // service that is already listed leaves the list as it was.
            val servicesSet = LinkedHashSet(servicesList)
            if (enabled) {
                servicesSet.add(component.flattenToString())
                module.putSetting(2, "enabled_accessibility_services", servicesSet.joinToString(":"))
                module.putSetting(2, "accessibility_enabled", "1")
            } else {
                servicesSet.remove(component.flattenToString())
                module.putSetting(2, "enabled_accessibility_services", servicesSet.joinToString(":"))
                if (servicesSet.isEmpty()) {
                    module.putSetting(2, "accessibility_enabled", "0")
                }
            }
        } else {
            success = false
        }
        return success
    }
}
