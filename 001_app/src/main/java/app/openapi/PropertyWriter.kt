package app.openapi

import android.os.Build
import android.os.RemoteException

import adb.HomeResolver
import adb.ServiceProxy
import adb.SystemPropertiesModule
import app.binding.ParcelDecoder
import ipc.SystemPropertiesModuleProxy

/**
 * Mode 0 returns a value. Any other mode writes key/value as a system property through the shell's
 * property module. The invoke argument is not used.
 */
class PropertyWriter(private val key: String, private val value: String?, private val mode: Int) : (String) -> Any? {
    override fun invoke(it: String): Any? {
        return when (mode) {
            0 -> {
                val module = SystemPropertiesModule.getInstance()
                // Before API 26, keys longer than 31 characters are rejected. Values longer than
                // 91 are rejected on every version.
                if (Build.VERSION.SDK_INT < 26 && key.length > 31) {
                    throw IllegalArgumentException("key.length > 31")
                } else {
                    var result = value
                    if (result != null && result.length > 91) {
                        throw IllegalArgumentException("val.length > 91")
                    } else {
                        val binder = module.binder as SystemPropertiesModuleProxy?
                        if (binder != null && ServiceProxy.isVersionAtLeast(152)) {
                            try {
                                result = binder.getProperty(key, result)
                            } catch (e: RemoteException) {
                                // keep the given value when the service call fails
                            }
                        }
                        result
                    }
                }
            }
            else -> {
                SystemPropertiesModule.getInstance().setProperty(key, value ?: "")
            }
        }
    }
}
