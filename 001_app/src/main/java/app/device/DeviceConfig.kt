package app.device

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import app.binding.ParcelDecoder
import app.pkg2.PackageMonitor
import app.runtime.AppGlobals
import app.verify.IndexedValue
import com.dorsazo.prop.DeviceProp
import com.dorsazo.prop.PropInterface

/**
 * The per-model properties (rotation support, video counts, max sizes, usb roots, ...) shipped by
 * the com.dorsazo.prop package: its PropInterface implementation (the class named by its
 * application meta-data "com.dorsazo.prop.impl", default com.dorsazo.prop.PropImpl) lists one
 * DeviceProp per model, and the one matching this device's manufacturer/brand/device/model is
 * kept. Loaded on first use; a prop package update (onPropChanged) loads it again.
 */
class DeviceConfig private constructor() {
    /** Uptime of the last load, -1 when never loaded. */
    @JvmField
    @Volatile
    var loadedAt = -1L
    @JvmField
    @Volatile
    var deviceProp: DeviceProp? = null

    val prop: DeviceProp? get() = deviceProp

    @Synchronized
    fun load() {
        deviceProp = try {
            findProp(loadPropList())
        } catch (e: Throwable) {
            ParcelDecoder.logWarning("DeviceConfig", "load props failed: $e")
            null
        }
        loadedAt = SystemClock.uptimeMillis()
    }

    fun onPropChanged() {
        load()
    }

    private fun loadPropList(): List<DeviceProp> {
        val ctx = AppGlobals.getAppContext()
        val pm = ctx.packageManager
        val info = pm.getApplicationInfo(PROP_PACKAGE, PackageManager.GET_META_DATA)
        val className = info.metaData?.getString("com.dorsazo.prop.impl") ?: "$PROP_PACKAGE.PropImpl"
        val propCtx = ctx.createPackageContext(PROP_PACKAGE, Context.CONTEXT_INCLUDE_CODE or Context.CONTEXT_IGNORE_SECURITY)
        val impl = propCtx.classLoader.loadClass(className).getDeclaredConstructor().newInstance() as PropInterface
        return impl.propList ?: emptyList()
    }

    private fun findProp(list: List<DeviceProp>): DeviceProp? =
        list.firstOrNull {
            (it.model == null || it.model == Build.MODEL) &&
                (it.device == null || it.device == Build.DEVICE) &&
                (it.brand == null || it.brand == Build.BRAND) &&
                (it.manufacturer == null || it.manufacturer == Build.MANUFACTURER)
        }

    companion object {
        const val PROP_PACKAGE = "com.dorsazo.prop"

        @JvmField
        val instance = DeviceConfig()

        init {
            // SystemEventReceiver (kind 5) calls onPropChanged for listener index 1
            PackageMonitor.getInstance(AppGlobals.getAppContext()).addListener(IndexedValue(1, instance))
        }
    }
}
