package app.dispatch

import adb.PowerManagerModule as FrameStats
import adb.HomeResolver
import android.content.Intent
import android.os.RemoteException
import app.binding.ParcelDecoder
import app.bridge.Validator
import app.core.ScreenRecordTask
import app.core.ScreenshotTask
import app.core.ServerState
import app.core.StatusEvent
import app.im.ImManager
import app.job.FunctionTask
import app.json.JsonUtils
import app.netcore2.NetCoreManager
import app.pkg2.AppUtils
import app.pkg3.EnvSwitchManager
import app.pkg3.PkgManager
import app.pkg3.SwitchEnvTask
import app.runtime.AppGlobals
import app.runtime.BaseModule
import app.screen3.ScreenManager
import com.dorsazo.data.InputDevice
import ipc.PowerManagerInterface
import ipc.PowerManagerProxy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import monitor.SystemApiImpl
import nfc.NfcModule
import app.dispatch.DispatchConfigStore as BaseService
import sorting.ActionBuilder

/**
 * Routes an IM control message to the module picked by kind. The result is true when the message
 * is consumed. The target is cast to the type that kind expects, so a wrong pairing throws
 * ClassCastException.
 */
class CommandRouter(
    private val target: BaseModule,
    private val kind: Int,
) : Validator {
override fun matches(
        type: String,
        data: String,
    ): Boolean {
        // Any kind outside 0 to 4 lands in the screen manager branch.
        return when (kind) {

        // 0: dispatch service; reloads on matching commands but never consumes the message
        0 -> run {
            val service = target as BaseService
            if (!service.isInited()) return@run false
            val msgJson = ImManager.parseControlJson(data) ?: return@run false
            val cmd = msgJson.optString("cmd")
            // Either marker is enough to trigger a reload: the chk_rl_v key on its own, or a
            // non-empty cmd listed in reloadCommands.
            if (msgJson.has("chk_rl_v") || (!cmd.isNullOrEmpty() && cmd in BaseService.reloadCommands)) {
                service.requestDispatch("im-" + cmd, false)
            }
            // This always returns false, so other validators still receive the message after a
            // reload is requested.
            false
        }

        // 1: net core lookup reload
        1 -> run {
            // Outside a public environment token, the lookup reload is never handled here.
            if (ServerState.serverToken !in NetCoreManager.publicEnvNames) return@run false
            val self = target as NetCoreManager
            val msgJson = ImManager.parseControlJson(data) ?: return@run false
            val cmd = msgJson.optString("cmd")
            if (cmd != "reload_lookup_env") return@run false
            self.refetch(true)
            return@run true
        }

        // 2: NFC input devices
        2 -> run {
            val self = target as NfcModule
            val deviceStore = self.devices
            try {
                val json = JsonUtils.getJsonParser(Json.Default)
                        .decodeFromString(JsonElement.serializer(), data) as JsonObject
                if (JsonUtils.getString(json, "cmd") != "add_input_device") return@run false
                // A matching cmd with no device object is still consumed, but nothing is stored.
                val deviceObj = JsonUtils.getObject(json, "device") ?: return@run true
                val device = JsonUtils.getJsonParser(Json.Default)
                        .decodeFromJsonElement(InputDevice.serializer(), deviceObj)
                // Re-sending an identical device is consumed without rewriting the settings.
                if (deviceStore.get(device.vendorProductKey) == device) return@run true
                deviceStore.put(device.vendorProductKey, device)
                // The persisted list is rebuilt from the whole store, so the setting holds every
                // known device and not just the new one.
                val updatedList = arrayListOf<InputDevice>()
                val i = deviceStore.size()
            for (idx in 0 until i) {
                    updatedList.add(deviceStore.valueAt(idx))
                }
                val store = self.settingsStore
                store.put(
                    "nfc_input_devices",
                    store.codecFor(ParcelDecoder.listSerializer(InputDevice.serializer())),
                    updatedList,
                )
                return@run true
            } catch (e: Throwable) {
                // treat exceptions the same as parse/serialization failure: false
                false
            }
        }

        // 3: environment switch requested by the server
        3 -> run {
            val msgJson = ImManager.parseControlJson(data) ?: return@run false
            val cmd = msgJson.optString("cmd")
            // Only do_env_switch is handled; a missing cmd is not consumed.
            if (cmd == null || "do_env_switch" != cmd) return@run false

            val serverMessage = "Switch env by server: $msgJson"
            if (ParcelDecoder.isLogEnabled()) {
                ParcelDecoder.logWarning("EnvSwitch", null, serverMessage, null)
            }

            val targetEnv = msgJson.optString("env")

            val storageEnv = ParcelDecoder.getStorageRegistry().currentEnv().nameEn
            // When storage is already on the target env, the message is consumed and no switch is
            // posted.
            if (storageEnv == targetEnv) return@run true
            val switchMessage = "Switch env: $storageEnv -> $targetEnv"
            if (ParcelDecoder.isLogEnabled()) {
                ParcelDecoder.logWarning("EnvSwitch", null, switchMessage, null)
            }

            val loop = AppGlobals.getJobLoop()
            val mgr = target as EnvSwitchManager
            // The switch runs later on the job loop, so this returns true before the environment
            // has changed.
            loop.post(
                FunctionTask(SwitchEnvTask(mgr, targetEnv, 0))
            )
            return@run true
        }

        // 4: package manager upgrades
        4 -> run {
            val self = target as PkgManager
            val msgJson = ImManager.parseControlJson(data) ?: return@run false
            // A missing cmd leaves the message unconsumed.
            val cmd = msgJson.optString("cmd") ?: return@run false
            when (cmd) {
                "do_upgrade" -> {
                    self.upgradePending = true
                    self.recheckWhiteList("im-" + cmd)
                    self.mReporter.report("IM", "receive do_upgrade")
                    return@run true
                }
                "hulu_debug_pkg" -> {
                    val dump = self.dumpState()
                    // The state dump is sent back under the same type the request arrived with.
                    self.settingsHelper.send(type, dump)
                    return@run true
                }
                "device_appupt" -> {
                    self.updateCheckPending = true
                    self.recheckApkUpdate("im-" + cmd)
                    return@run true
                }
                "do_rom_upgrade" -> {
                    self.romCheckPending = true
                    self.recheckRomUpdate("im-" + cmd)
                    self.mReporter.report("IM", "receive do_upgrade")
                    return@run true
                }
                else -> return@run false
            }
        }

        // 5: screen manager
        else -> run {
            val self = target as ScreenManager
            val msgJson = ImManager.parseControlJson(data) ?: return@run false
            val cmd = msgJson.optString("cmd") ?: return@run false
            // This is read before the first when. Commands handled there return early, so they
            // work even when screenRecorder is null.
            val eventInfo = ServerState.pendingInstall
            when (cmd) {
                "bind_switch" -> {
                    self.requestScreenInfo("im-" + cmd)
                    return@run true
                }
                "stop" -> {
                    self.requestScreenInfo("im-" + cmd)
                    return@run true
                }
                "change_volume" -> {
                    // The volume falls back to 50 when the field is absent.
                    val volume = msgJson.optInt("volume", 50)
                    ScreenManager.changeVolume(volume, "im-$type")
                    return@run true
                }
                "screen_power_tm_changed" -> {
                    self.requestScreenInfo("im-" + cmd)
                    return@run true
                }
                "smart_beacon_changed" -> {
                    self.requestScreenInfo("im-" + cmd)
                    return@run true
                }
                "ds_func_config_ch" -> {
                    self.needConfigInfo = true
                    self.checkConfigInfo("im-" + cmd)
                    return@run true
                }
                "start" -> {
                    self.requestScreenInfo("im-" + cmd)
                    return@run true
                }
                "screen_attr_changed" -> {
                    // The finally block means screen info is re-requested even if an apply call
                    // throws, or if args is missing and this returns false.
                    try {
                        val args = msgJson.optJSONObject("args") ?: return@run false
                        // A value of -1 marks an absent field, and only fields that are present
                        // get applied. For the two flags, 1 enables and any other value disables.
                        val volume = args.optInt("curr_volume", -1)
                        if (volume != -1) {
                            ScreenManager.changeVolume(volume, "im-$type")
                        }
                        val usbEnable = args.optInt("usb_enable", -1)
                        if (usbEnable != -1) {
                            ScreenManager.applyUsbEnable("im-$type", usbEnable == 1)
                        }
                        val softwareEnable = args.optInt("sound_enable", -1)
                        if (softwareEnable != -1) {
                            ScreenManager.applySoundEnable("im-$type", softwareEnable == 1)
                        }
                    } finally {
                        self.requestScreenInfo("im-" + msgJson.optString("cmd"))
                    }
                    return@run true
                }
                "vs_index_debug" -> {
                    val index2 = msgJson.optInt("index", 0)
                    val debugMessage = "ScreenManager~ imVsDebug by $type, index:$index2"
                    if (ParcelDecoder.isLogEnabled()) {
                        ParcelDecoder.logWarning("screen", null, debugMessage, null)
                    }
                    val intent2 = Intent()
                    val appInfoHolder = SystemApiImpl.getHolderValue()
                    // This must run on the main thread before appInfoMap is read.
                    AppUtils.assertMainThread()
                    val stepbysteplibrary = appInfoHolder.appInfoMap.get("com.settings.stepbystep")
                    // Prefer the installed step-by-step settings app when it is in state 4
                    if (stepbysteplibrary != null && stepbysteplibrary.state == 4) {
                        intent2.setClassName("com.settings.stepbystep", "com.dorsazo.stepbystep.activity.ShowNumberService")
                    } else {
                        intent2.setClassName("com.dorsazo.launch", "com.dorsazo.stepbysteplibrary.activity.ShowNumberService")
                    }
                    intent2.putExtra("number", index2)
                    // A failure to start the service is only printed; the command still counts as
                    // consumed.
                    try {
                        AppGlobals.getAppContext().startService(intent2)
                    } catch (exception: Throwable) {
                        exception.printStackTrace()
                    }
                    return@run true
                }
                "start_autodebug" -> {
                    val context = AppGlobals.getAppContext()
                    val launchIntentForPackage: Intent = run {
                        val manager = context.packageManager
                        manager.getLaunchIntentForPackage("com.dorsazo.autodebug")
                    } ?: return@run true
                    try {
                        val startMessage = "ScreenManager~ imStartAutoDebug by $type"
                        if (ParcelDecoder.isLogEnabled()) {
                            ParcelDecoder.logWarning("screen", null, startMessage, null)
                        }
                        context.startActivity(launchIntentForPackage)
                        return@run true
                    } catch (exception: Throwable) {
                        val errorMessage = "ScreenManager~ imStartAutoDebug error: $exception"
                        if (ParcelDecoder.isLogEnabled()) {
                            ParcelDecoder.logVerbose("screen", null, errorMessage, null)
                        }
                        return@run true
                    }
                }
                else -> Unit
            }
            // Without a screen recorder, the commands below are left unconsumed.
            if (eventInfo == null) return@run false
            when (msgJson.optString("cmd") ?: return@run false) {
                "clear_ds_data" -> {
                    val clearMessage = "ScreenManager~ imClearPlayerData by $type"
                    if (ParcelDecoder.isLogEnabled()) {
                        ParcelDecoder.logWarning("screen", null, clearMessage, null)
                    }
                    HomeResolver.getInstance().clearPackageData("com.dorsazo.player", StatusEvent(), ParcelDecoder.getUserId())
                    return@run true
                }
                "cs_recorded" -> {
                    val csId = msgJson.optString("cs_id")
                    // The duration arrives in seconds and defaults to 10, which gives 10 * 1000 =
                    // 10000 ms.
                    val durationMs = msgJson.optLong("duration", 10L) * 1000
                    val recordMessage = "ScreenManager~ imScreenRecord by $type, csId:$csId, duration:$durationMs s"
                    if (ParcelDecoder.isLogEnabled()) {
                        ParcelDecoder.logVerbose("screen", null, recordMessage, null)
                    }
                    val ongoingTask = eventInfo.task
                    // Only one recording runs at a time. A request made while another is in
                    // progress is consumed but dropped.
                    if (ongoingTask != null) {
                        val ignoredMessage = "ScreenManager~ imScreenRecord by $type, csId:$csId, duration:$durationMs s, ignored by ongoing record by ${ongoingTask.source}, csId:${ongoingTask.label}, duration:${ongoingTask.duration}"
                        if (ParcelDecoder.isLogEnabled()) {
                            ParcelDecoder.logVerbose("screen", null, ignoredMessage, null)
                        }
                        return@run true
                    }
                    val newTask = ScreenRecordTask(type, csId, durationMs, eventInfo)
                    // The task is registered even when it does not start here, which blocks
                    // further requests until it is cleared.
                    eventInfo.task = newTask
                    // Start right away unless the recording waits for a different cs id
                    if (csId.length == 0 || eventInfo.label == csId) {
                        newTask.startJob()
                    }
                    return@run true
                }
                "reboot_device" -> {
                    val rebootMessage = "ScreenManager~ imReboot by $type"
                    if (ParcelDecoder.isLogEnabled()) {
                        ParcelDecoder.logVerbose("screen", null, rebootMessage, null)
                    }
                    // A null rebooter still returns true, but nothing happens.
                    ActionBuilder.rebooter?.onMessage("server-im")
                    return@run true
                }
                "screen_snap" -> {
                    val snapMessage = "ScreenManager~ imScreenshot by $type"
                    if (ParcelDecoder.isLogEnabled()) {
                        ParcelDecoder.logVerbose("screen", null, snapMessage, null)
                    }
                    ScreenshotTask("im-ssj").startJob()
                    return@run true
                }
                "power_off" -> {
                    val holder = FrameStats.getInstance()
                    val powerOffMessage = "ScreenManager~ imPowerOff by $type"
                    if (ParcelDecoder.isLogEnabled()) {
                        ParcelDecoder.logVerbose("screen", null, powerOffMessage, null)
                    }
                    val powerManager = holder.binder as PowerManagerInterface?
                    if (powerManager == null) return@run true
                    try {
                        (powerManager as PowerManagerProxy).setInteractive(false)
                    } catch (e: RemoteException) {
                    }
                    return@run true
                }
                else -> return@run false
            }
        }
    }
}
}
