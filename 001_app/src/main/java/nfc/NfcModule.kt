package nfc

import adb.ValbeRenClient
import adb.SettingsModule
import app.network2.Version
import app.events.EventHub
import sorting.ActionBuilder
import app.job.FunctionTask
import app.callback.PolicyTask
import app.core.CallbackDispatcher
import app.binding.ParcelDecoder as Logger
import androidx.collection.LongSparseArray
import kotlinx.serialization.builtins.ListSerializer
import dorsazo.client.KeyValueStore
import app.pkg2.PackageMonitor
import app.verify.IndexedValue
import app.screen3.ScreenManager
import app.dispatch.CommandRouter
import app.im.ImManager
import app.runtime.AppGlobals
import app.runtime.BaseModule
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import com.dorsazo.data.InputDevice
import com.dorsazo.server.nfc.MyKeyEventService

class NfcModule : BaseModule() {
    /** The current screen's id (0 while none is known), read when a trigger is sent. */
    val screenId: Long get() = ScreenManager.getSharedLazy().getScreenInfo()?.id ?: 0L

    private val serviceComponent: ComponentName = ComponentName(AppGlobals.getAppContext(), MyKeyEventService::class.java)

    val settingsStore: KeyValueStore = ActionBuilder.keyValueStore()
    private val packageManager: PackageManager = AppGlobals.getAppContext().packageManager
    val devices = LongSparseArray<InputDevice>(0)
    var enabled = false
    /**
     * Only package events for the system settings app trigger a recheck of the service.
     */
    private val settingsObserver: (String) -> Unit = { packageName: String ->
        if (packageName == "com.android.settings") {
            toggleService()
        }
    }

    override fun init() {
        if (Logger.isEnabled()) {
            Logger.log("app", null, "NfcModule~ init...", null)
        }
        // Remote add_input_device commands reach this module through the IM channel.
        ImManager.instance.addMessageListener(CommandRouter(this, 2))
        AppGlobals.getDbScope().post(FunctionTask(::initImpl))
    }

    private fun initImpl() {
        val list = settingsStore.read("nfc_input_devices", ListSerializer(InputDevice.serializer())) ?: emptyList()
        AppGlobals.getMainScope().post(FunctionTask { onInputDevices(list) })
    }

    fun onInputDevices(list: List<*>) {
        list.forEach { val device = it as InputDevice; devices.put(device.vendorProductKey, device) }
        enabled = isServiceEnabled()
        val message = "NfcModule~ inited, ${devices.size()} devices, enabled: $enabled"
        if (Logger.isEnabled()) {
            Logger.log("app", null, message, null)
        }
        // Listeners are registered only after the device list has loaded, so events before that
        // point are not seen.
        AppGlobals.getApiScope().post(FunctionTask(::toggleService))

        // Package events reach toggleService through index 4 (SystemEventReceiver kind 5).
        PackageMonitor.getInstance(AppGlobals.getAppContext()).addListener(IndexedValue(4, this))

        EventHub.getInstance().addObserver(observer)
    }

    /**
     * Takes this service out of enabled_accessibility_services. First the stored setting is edited
     * directly. Then, if the secure setting still lists it, the setting is rewritten through the
     * shell.
     */
    fun toggleService() {
        val settingsModule = SettingsModule.getInstance()
        val enabledServices = settingsModule.getSetting(2, "enabled_accessibility_services")
        if (enabledServices != null && enabledServices.contains("com.dorsazo.server/com.dorsazo.server.nfc.MyKeyEventService")) {
            // Each replacement removes the entry together with one adjacent ':' separator, so the
            // list stays colon-separated.
            val newServices = enabledServices.replace("com.dorsazo.server/com.dorsazo.server.nfc.MyKeyEventService:", "")
                    .replace(":com.dorsazo.server/com.dorsazo.server.nfc.MyKeyEventService", "")
            settingsModule.putSetting(2, "enabled_accessibility_services", newServices)
        }
        // Stays empty if the hardware package is missing. It only appears in the log line.
        var hardwareVer = ""
        try {
            val info = packageManager.getPackageInfo("com.dorsazo.hardware", 0)
            hardwareVer = "${info.versionName}/${info.versionCode}"
            if (info.versionCode < 36) {
                Version.parse(info.versionName).compareTo(Version.parse("1.0.36"))
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // ignore
        }
        val contentResolver = AppGlobals.getAppContext().contentResolver
        val secureServices = Settings.Secure.getString(contentResolver,
                "enabled_accessibility_services") ?: ""
        Settings.Secure.getString(contentResolver, "accessibility_enabled") == "1"
        // The first matching entry schedules one rewrite, and the break prevents any more.
        for (name in secureServices.split(":")) {
            if (ComponentName.unflattenFromString(name) != keyEventComponentName) {
                continue
            }
            val message = "NfcModule~ toggleService, disable by hardware $hardwareVer"
            if (Logger.isEnabled()) {
                Logger.log("app", null, message, null)
            }
            val context: Context = AppGlobals.getAppContext()
            val utilities = SettingsModule.getInstance()
            // Runs once the shell connection is up. It rereads the setting at that moment, so it
            // edits the current value.
            ValbeRenClient.runWhenConnected(object : Runnable {
                override fun run() {
                    val services = utilities.getSetting(2, "enabled_accessibility_services") ?: ""
                    // Entries are compared as parsed components, so short and full class forms of
                    // the same service both match. Entries that don't parse become null and are
                    // kept.
                    val newServices = services.split(':').filter {
                        ComponentName.unflattenFromString(it) != serviceComponent
                    }.joinToString(":")
                    utilities.putSetting(2, "enabled_accessibility_services", newServices)
                }
            })
            break
        }
    }

    /**
     * A null key cancels the action under this name. Any other key emits a trigger for the current
     * screen.
     */
    private val observer: (String?) -> Unit = { nfcKey: String? ->
        // "commercials-nfc-key-changed": one trigger request at a time; a new key replaces the pending one.
        pendingTrigger?.cancel()
        pendingTrigger = when (nfcKey) {
            null -> null
            else -> SendCommercialsTrigger(nfcKey, screenId).runRequest(CallbackDispatcher(11, this))
        }
    }
    private var pendingTrigger: PolicyTask? = null

    companion object {
        /**
         * The module is created on the first access of initLazy.
         */
        val initLazy = lazy { NfcModule() }

        @JvmStatic
        val instance: NfcModule get() = initLazy.value
        val keyEventComponentName: ComponentName
        init {
            keyEventComponentName = ComponentName(AppGlobals.getAppContext(), MyKeyEventService::class.java)
        }

        /**
         * True only when the service is listed and accessibility_enabled is exactly "1". An unset
         * service list counts as empty.
         */
        fun isServiceEnabled(): Boolean {
            val utilities = SettingsModule.getInstance()
            val enabledServices = utilities.getSetting(2, "enabled_accessibility_services") ?: ""
            val accessibilityEnabled = utilities.getSetting(2, "accessibility_enabled") == "1"
            for (name in enabledServices.split(':')) {
                if (ComponentName.unflattenFromString(name) != keyEventComponentName) {
                    continue
                }
                return accessibilityEnabled
            }
            return false
        }
    }
}
