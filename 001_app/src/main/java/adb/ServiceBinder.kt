package adb

import android.content.ComponentName
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.SystemProperties
import android.provider.Settings
import android.system.Os
import android.system.OsConstants
import app.console.AmlControlCmd
import app.media.ScreenCapture
import app.netcore2.WifiMacFetcher
import app.openapi.AccessibilityToggle
import app.openapi.ApkLiteInfo
import app.openapi.AppInstaller
import app.openapi.InterfaceToggle
import app.openapi.PackageUninstaller
import app.openapi.PropertyWriter
import app.openapi.ServiceApi
import app.pkg2.PackageMonitor
import app.runtime.AppGlobals
import app.util4.Closer
import app.binding.ParcelDecoder
import app.util4.SystemApiStub
import ashy.earl.valberen.module.util.Util
import com.dorsazo.server.report.PictureSettingChecker
import ipc.PowerManagerProxy
import openbridge.ipc.ResultReceiver
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.util.zip.ZipInputStream

/**
 * The binder of the "system" open API module ("com.dorsazo.open_bridge.ISystemApi", codes in
 * SystemApiStub). Every call is checked against the open API access rules of [api] and logged
 * there; the work is done with the shell's rights through the shell modules. Denied or failing
 * calls give the same defaults as the client library (false, null, -1).
 */
class ServiceBinder(val api: ServiceApi) : SystemApiStub() {

    override fun gotoSleep(time: Long): Boolean {
        return api.invokeChecked("gotoSleep", "$time", false) {
            val module = PowerManagerModule.getInstance()
            module.binder != null && run { module.goToSleep(time); true }
        } as Boolean
    }

    override fun wakeUp(time: Long): Boolean {
        return api.invokeChecked("wakeUp", "$time", false) {
            val module = PowerManagerModule.getInstance()
            module.binder != null && run { module.wakeUp(time, "open-api"); true }
        } as Boolean
    }

    /** Captures the screen (JPEG, shorter side at most min(width, height)) into the app's fd. */
    override fun screenshot(fd: ParcelFileDescriptor?, name: String?, width: Int, height: Int, timeout: Long): Boolean {
        if (fd == null) return false
        try {
            return api.invokeChecked("screenshot", "$name, $width, $height, $timeout", false) {
                val maxSize = Math.max(width, height)
                val file = ScreenCapture.captureScreenshot(null, 90, maxSize, 0, 0)
                try {
                    ParcelFileDescriptor.AutoCloseOutputStream(fd.dup()).use { out ->
                        FileInputStream(file).use { it.copyTo(out) }
                    }
                    true
                } finally {
                    file.delete()
                }
            } as Boolean
        } finally {
            ParcelDecoder.closeQuietly(fd)
        }
    }

    override fun shutdown(force: Boolean): Boolean {
        return api.invokeChecked("shutdown", "$force", false) {
            // "reboot -p" powers off at once; without force the system shuts down in order.
            val out = RuntimeModule.getInstance().runShellCommand(if (force) "reboot -p" else "svc power shutdown")
            out != null
        } as Boolean
    }

    override fun reboot(force: Boolean): Boolean {
        return api.invokeChecked("reboot", "$force", false) {
            if (force) {
                RuntimeModule.getInstance().runShellCommand("reboot") != null
            } else {
                val power = PowerManagerModule.getInstance().binder as PowerManagerProxy?
                power != null && run { power.reboot(); true }
            }
        } as Boolean
    }

    override fun getProp(key: String?, def: String?): String? {
        if (key == null) return def
        val action = PropertyWriter(key, def, 0)
        return api.invokeChecked("getProp", "$key, $def", def) { action.invoke(it as String) } as String?
    }

    override fun getMac(): String? {
        return api.invokeChecked("getMac", "", null) { WifiMacFetcher.inst.waitForMac(5000L) } as String?
    }

    override fun installApp(apk: ParcelFileDescriptor?, flags: Int, callback: IBinder?) {
        val receiver = ResultReceiver().apply { remote = callback }
        if (apk == null) {
            if (callback != null) receiver.reply(Closer.bundleOf("code" to -1), "No apk")
            return
        }
        val info = readApkLite(apk)
        if (info == null) {
            ParcelDecoder.closeQuietly(apk)
            if (callback != null) receiver.reply(Closer.bundleOf("code" to -2), "Bad apk")
            return
        }
        val installer = AppInstaller(info, apk, Util.myUserId(), api, receiver)
        val started = api.invokeWithCallback("installApp", "${info.packageName}, $flags", receiver,
            mapOf("pkg" to info.packageName), { installer.invoke(it as String) })
        // On success InstallObserver closes the descriptor with the result.
        if (!started) ParcelDecoder.closeQuietly(apk)
    }

    override fun uninstallApp(pkg: String?, flags: Int, callback: IBinder?) {
        val receiver = ResultReceiver().apply { remote = callback }
        if (pkg == null) {
            if (callback != null) receiver.reply(Closer.bundleOf("code" to -1), "No package")
            return
        }
        val uninstaller = PackageUninstaller(pkg, api, receiver, Util.myUserId())
        api.invokeWithCallback("uninstallApp", "$pkg, $flags", receiver, mapOf("pkg" to pkg),
            { uninstaller.invoke(it as String) })
    }

    override fun enableAccessibility(component: String?, enable: Boolean): Boolean {
        if (component == null) return false
        val action = AccessibilityToggle(component, enable)
        return api.invokeChecked("enableAccessibility", "$component, $enable", false) { action.invoke(it as String) } as Boolean
    }

    override fun getPowerWhitelist(): List<String> {
        @Suppress("UNCHECKED_CAST")
        return api.invokeChecked("getPowerWhitelist", "", emptyList<String>()) {
            DeviceIdleModule.getInstance().getWhitelistApps()?.toList() ?: emptyList<String>()
        } as List<String>
    }

    override fun addPowerWhitelist(pkg: String?): Boolean {
        if (pkg == null) return false
        return api.invokeChecked("addPowerWhitelist", pkg, false) { DeviceIdleModule.getInstance().addWhitelistApp(pkg) } as Boolean
    }

    override fun removePowerWhitelist(pkg: String?): Boolean {
        if (pkg == null) return false
        return api.invokeChecked("removePowerWhitelist", pkg, false) { DeviceIdleModule.getInstance().removeWhitelistApp(pkg) } as Boolean
    }

    /** name: "wifi", "usb" or "remote-ir" (InterfaceToggle); other names give false. */
    override fun enableSystemFunction(name: String?, enable: Boolean): Boolean {
        // InterfaceToggle writes "0" (not disabled) to the *_disable keys when its flag is true.
        val action = InterfaceToggle(name, InterfaceModules(), enable)
        return api.invokeChecked("enableSystemFunction", "$name, $enable", false) { action.invoke(it as String) } == true
    }

    override fun isSystemFunctionEnable(name: String?): Boolean {
        return api.invokeChecked("isSystemFunctionEnable", "$name", false) {
            // The reverse of InterfaceToggle: "1" in these keys means switched off.
            when (name) {
                "wifi" -> Settings.Global.getString(AppGlobals.getAppContext().contentResolver, "wifi_permanently_disable") != "1"
                "usb" -> SystemProperties.get("persist.sys.disableUsb", "0") != "1"
                "remote-ir" -> SystemProperties.get("persist.sys.ir_control", "0") != "1"
                else -> false
            }
        } as Boolean
    }

    /** permission: a full name, or its last part ("CAMERA" or "camera" for android.permission.CAMERA). */
    override fun grantRuntimePermission(pkg: String?, permission: String?): Boolean {
        if (pkg == null || permission == null) return false
        val perm = if (permission.contains('.')) permission else "android.permission." + permission.uppercase()
        return api.invokeChecked("grantRuntimePermission", "$pkg, $permission", false) {
            // "pm grant" prints nothing when it succeeds.
            val out = RuntimeModule.getInstance().runShellCommand("pm grant $pkg $perm")
            out != null && out.trim().isEmpty()
        } as Boolean
    }

    /** key: a picture setting of the Amlogic models (PictureSettingChecker's names). */
    override fun getSystemControl(key: String?): Int {
        return api.invokeChecked("getSystemControl", "$key", -1) {
            if (android.os.Build.MODEL !in AmlControlCmd.SUPPORTED_MODELS) {
                -1
            } else {
                val pc = AmlControlCmd.sLazyManager.value
                when (key) {
                    "bri", "brightness" -> pc.getBrightness()
                    "r", "red" -> pc.getRedGain()
                    "g", "green" -> pc.getGreenGain()
                    "b", "blue" -> pc.getBlueGain()
                    "hue" -> pc.getHue()
                    "sat", "saturation" -> pc.getSaturation()
                    "sha", "sharpness" -> pc.getSharpness()
                    "con", "contrast" -> pc.getContrast()
                    "bac", "backlight" -> pc.getBacklight()
                    else -> -1
                }
            }
        } as Int
    }

    override fun setSystemControl(key: String?, value: Int): Boolean {
        if (key == null) return false
        val action = PictureSettingChecker(key, value, 1)
        return api.invokeChecked("setSystemControl", "$key, $value", false) { action.invoke(it) } == true
    }

    override fun dumpMemInfo(): String? {
        return api.invokeChecked("dumpMemInfo", "", null) { RuntimeModule.getInstance().runShellCommand("dumpsys meminfo") } as String?
    }

    override fun dumpCpuInfo(): String? {
        return api.invokeChecked("dumpCpuInfo", "", null) { RuntimeModule.getInstance().runShellCommand("dumpsys cpuinfo") } as String?
    }

    companion object {
        /**
         * Reads the package name and version from the apk's AndroidManifest.xml; null when the apk
         * has none or it can't be read. The descriptor is read through and then set back to its
         * start, so the installer reads the whole apk.
         */
        @JvmStatic
        fun readApkLite(apk: ParcelFileDescriptor): ApkLiteInfo? {
            try {
                // Not closed: closing this stream would close the app's descriptor.
                val zip = ZipInputStream(FileInputStream(apk.fileDescriptor))
                while (true) {
                    val entry = zip.nextEntry ?: return null
                    if (entry.name == "AndroidManifest.xml") {
                        val bytes = ByteArrayOutputStream()
                        zip.copyTo(bytes)
                        return PackageMonitor(bytes.toByteArray()).readManifestInfo()
                    }
                }
            } catch (e: Throwable) {
                return null
            } finally {
                try {
                    Os.lseek(apk.fileDescriptor, 0L, OsConstants.SEEK_SET)
                } catch (e: Throwable) {
                }
            }
        }
    }
}
