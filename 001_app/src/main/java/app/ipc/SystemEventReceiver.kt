/*
 * Routes system broadcasts to a component picked when the receiver is built: the constructor's
 * kind selects one branch of onReceive, and target is cast to the type that branch expects. Most
 * branches turn an intent action into a single call on that target. Screen on/off, time and time
 * zone changes, package changes, media mounts and HDMI hot plug events each go to their own
 * monitor. The package branch also fans each event out to a list of indexed listeners. The HDMI
 * branch keeps state in fields on the monitor and in saved keys, so repeated or rapid events
 * change what it reports.
 */
package app.ipc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import app.binding.ParcelDecoder
import dorsazo.client.KeyValueStore
import app.device.DeviceConfig
import app.console.ConsoleRouter2
import app.core.CoreServiceKeeper2
import app.core.ScreenOnKeeper
import app.core.UsbImporter
import app.util.StringFormat
import app.console.AdbConsole as HttpRequest
import app.job.FunctionTask
import app.netcore2.NtpManager
import app.netcore2.ReferenceInvoker
import nfc.NfcModule
import app.onoff.OnOffManager
import app.pkg2.Broadcaster
import app.pkg2.PackageMonitor
import app.pkg2.ServiceConnector
import app.pkg2.ServiceHolder
import app.pkg3.PackageInstaller
import app.pkg3.PkgManager
import app.recovery.MethodRef
import app.runtime.AppGlobals
import sorting.ActionBuilder
import app.util.PackageEvent
import app.util4.ByteUtils
import app.util4.Helpers
import app.verify.IndexedValue
import app.verify.PackageVerifier
import monitor.BrightnessManager
import monitor.LongTimeMonitor as ConfigStore
import monitor.HdmiEventReporter
import monitor.HdmiMonitor
import monitor.HdmiRecord
import monitor.HdmiReportTask
import monitor.HdmiTimeoutTask
import monitor.MediaBlockMonitor
import com.dorsazo.server.ServerApp
import java.util.TimeZone
import java.util.Timer

/**
 * kind and target must be paired at construction: each branch casts target without checking, so a
 * mismatched pair throws ClassCastException on the first broadcast. Any kind outside 0..10,
 * including negatives, falls to the console branch.
 */
class SystemEventReceiver(@JvmField val kind: Int, @JvmField val target: Any) : BroadcastReceiver() {

    /**
     * Branches are chosen by kind, not by the intent action. Kinds 5, 6, 9, 10 and the default
     * branch dereference intent with !!, so they need a non-null intent. The other branches either
     * ignore the intent or check it for null first.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        when (kind) {
            // The intent is not read here: any broadcast this receiver is registered for triggers
            // a log configuration refresh.
            0 -> {
                target as ServerApp
                val debugA = ServerApp.debugLogEnabled
                target.updateLogConfig()
            }

            // Every delivered broadcast starts a USB scan, whatever its action.
            1 -> {
                target as UsbImporter
                target.scanUsb()
            }

            2 -> {
                target as ScreenOnKeeper
                // Any action other than screen on or off is logged and then ignored.
                val action = intent?.action
                if (action != null) {
                    val s = "action: $action"
                    if (ParcelDecoder.hasLogger()) ParcelDecoder.logWarning("ScreenOnKeeper", null, s, null)
                    if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                        target.recheckScreen(false)
                    } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                        target.recheckScreen(true)
                    }
                }
            }

            3 -> {
                target as ServiceHolder
                // Copies the current default zone into the holder's calendar, so later calendar
                // arithmetic on it uses the new zone.
                target.calendar.setTimeZone(TimeZone.getDefault())
            }

            4 -> {
                target as Broadcaster
                target.dispatch()
            }

            5 -> {
                // The action is logged before the target cast, so it is recorded even if the cast
                // then fails.
                val action = intent!!.action
                if (ParcelDecoder.hasLogger()) ParcelDecoder.logWarning("Package", null, "" + action, null)
                target as PackageMonitor
                val s = intent.dataString
                var str: String? = s
                // A data string such as "package:com.a.b" becomes "com.a.b", because the prefix is
                // 8 characters long. A missing data string leaves the name null.
                if (s != null) {
                    val startsWith = str!!.startsWith("package:")
                    if (startsWith) str = str.substring(8)
                }
                val uid = intent.getIntExtra(Intent.EXTRA_UID, 0)
                // Each known package action maps to one bit: added 1, replaced 4, removed 8, fully
                // removed 16, changed 32, data cleared 64. Any other action gives 0.
                var flag: Int
                if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                    val replace = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
                    flag = 1
                } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                    flag = 4
                } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                    val remove = intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED, false)
                    val repl2 = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
                    flag = 8
                } else if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action)) {
                    flag = 16
                } else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
                    val parts = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST)
                    val dontKill = intent.getBooleanExtra(Intent.EXTRA_DONT_KILL_APP, false)
                    flag = 32
                } else {
                    flag = if (Intent.ACTION_PACKAGE_DATA_CLEARED.equals(action)) 64 else 0
                }
                val event = PackageEvent(flag, str)
                // Each listener is an IndexedValue, and its index decides which branch below
                // handles it and what type its value is cast to.
                val iter = StringFormat.iteratorOf(target.listeners, target.listeners)
                while (iter.hasNext()) {
                    val k = iter.next() as IndexedValue
                    // 0x7d is 1+4+8+16+32+64, so every mapped action passes and only flag 0 is
                    // skipped. The event does not change inside the loop, so the result is the
                    // same for every listener.
                    if ((event.flags and 0x7d) == 0) continue
                    when (k.index) {
                        // Index 0 reacts only to its one fixed package name, and to every event
                        // kind that passed the mask.
                        0 -> {
                            if ("com.dorsazo.custom".equals(event.pkgName as String?)) {
                                (k.value as PackageVerifier).refresh()
                            }
                        }
                        1 -> {
                            if ("com.dorsazo.prop".equals(event.pkgName as String?)) {
                                (k.value as DeviceConfig).onPropChanged()
                            }
                        }
                        // The recheck is posted as a task on the shared API scope rather than
                        // called directly, so it runs after onReceive returns.
                        2 -> {
                            AppGlobals.getApiScope().post(FunctionTask(MethodRef(
                                0, k.value as CoreServiceKeeper2, CoreServiceKeeper2::class.java,
                                "recheckApps", "recheckApps()V", 0, 7)))
                        }
                        // The service connector is asked to reconnect on every package event that
                        // passes the mask, whichever package it concerns.
                        3 -> {
                            (k.value as ServiceConnector).reconnectIfNeeded()
                        }
                        4 -> {
                            AppGlobals.getApiScope().post(FunctionTask(ReferenceInvoker(
                                0, k.value as NfcModule, NfcModule::class.java,
                                "toggleService", "toggleService()V", 0, 7)))
                        }
                        5 -> {
                            if ((event.pkgName as String?) == "com.dorsazo.settings") {
                                (k.value as OnOffManager).refreshSchedule()
                            }
                        }
                        else -> {
                            // Any index above 5 is treated as the package manager. It starts
                            // collecting and refreshes input method handling before the permission
                            // bookkeeping below.
                            val pkgMgr = k.value as PkgManager
                            pkgMgr.startCollect()
                            PkgManager.refreshInputMethod(event)
                            val pkgName = event.pkgName as String?
                            val grantPkgs: Array<String> = PackageInstaller.allowedPackages
                            // A package counts here only if it is both in the allowed list and in
                            // the granted set. It is then removed from that set, and the remainder
                            // is stored comma-joined under "pkg_grant_permission". For example,
                            // the set {a, b} with an event for a stores "b".
                            if (grantPkgs.contains(pkgName) && pkgName != null) {
                                val permSet = pkgMgr.grantedPermissionPkgs
                                if (permSet != null && pkgName.length != 0 && permSet.contains(pkgName)) {
                                    permSet.remove(pkgName)
                                    val s2 = permSet.joinToString(",")
                                    val param = KeyValueStore.instance
                                    pkgMgr.serverApi.put("pkg_grant_permission", s2)
                                }
                            }
                            // Runtime permissions are granted again after every event, whether or
                            // not the stored list changed.
                            pkgMgr.grantRuntimePermissions()
                        }
                    }
                }
            }

            6 -> {
                val action = intent!!.action
                // Only time set and time zone changed are acted on. An empty or different action
                // produces no log and no brightness refresh.
                if (!TextUtils.isEmpty(action) && ("android.intent.action.TIME_SET".equals(action) || "android.intent.action.TIMEZONE_CHANGED".equals(action))) {
                    val s = Helpers.concatTwo("time changed - action:", action)
                    if (ParcelDecoder.hasLogger()) ParcelDecoder.logError("BrightnessManager", null, s, null)
                    (target as BrightnessManager).refreshBrightness()
                }
            }

            7 -> {
                val action = intent?.action
                if (action != null) {
                    // Only screen on enables the monitor. Screen off, and any other action,
                    // disables it.
                    val screenOn = action.equals("android.intent.action.SCREEN_ON")
                    (target as MediaBlockMonitor).setSystemMonitorEnabled(screenOn)
                }
            }

            8 -> {
                target as HdmiMonitor
                // Media mount and unmount events update the USB state. Every other action is
                // treated as an HDMI hot plug event carrying a boolean "state" extra.
                if (context != null && intent?.action != null) {
                    if ("android.intent.action.MEDIA_MOUNTED" == intent.action || "android.intent.action.MEDIA_UNMOUNTED" == intent.action) {
                        val mediaAction = intent.action
                        // Without a report handler the media event is only logged: neither the
                        // flag nor the saved state changes.
                        if (target.reportHandler == null) {
                            ParcelDecoder.logVerbose("HdmiMonitor", null, "[ReportHandler is't Ready]", null)
                        } else {
                            // usbMediaPresent stops duplicates: a second mount while already
                            // present, or an unmount while absent, posts nothing. Each real change
                            // is also saved under "USB_State_Save".
                            if (!target.usbMediaPresent && mediaAction.equals("android.intent.action.MEDIA_MOUNTED")) {
                                ParcelDecoder.logWarning("HdmiMonitor", null, "[Action:android.intent.action.MEDIA_MOUNTED]", null)
                                target.reportHandler!!.post(HdmiReportTask(true))
                                target.usbMediaPresent = true
                                HdmiMonitor.saveState("USB_State_Save", true)
                            }
                            if (target.usbMediaPresent && mediaAction.equals("android.intent.action.MEDIA_UNMOUNTED")) {
                                ParcelDecoder.logWarning("HdmiMonitor", null, "[Action:android.intent.action.MEDIA_UNMOUNTED]", null)
                                target.reportHandler!!.post(HdmiReportTask(false))
                                target.usbMediaPresent = false
                                HdmiMonitor.saveState("USB_State_Save", false)
                            }
                        }
                    } else {
                        // A missing extra reads as false, so it is reported as "off".
                        val repeat = intent.getBooleanExtra("state", false)
                        ParcelDecoder.logWarning("HdmiMonitor", null, "[handlerHdmiEvent][HDMI Hot Plug Event ]$repeat", null)
                        // One record is appended to both the live list and the backup list, and
                        // only the backup is persisted, under "Hdmi_Status".
                        val record = HdmiRecord(target, repeat, System.currentTimeMillis())
                        target.hdmiRecords.addRecord(record)
                        val recordsBackup = target.hdmiRecordsBackup
                        recordsBackup.addRecord(record)
                        val store = KeyValueStore.instance
                        ActionBuilder.getInstance().putObject("Hdmi_Status", target.dataStore, recordsBackup)
                        val model = Build.MODEL
                        // All-in-one models skip the HDMI hot plug reporting
                        if ("dorsazo-ms358-01" == model || "V365S" == model || "V365S-2" == model
                            || "V365S-2-HDL" == model || "V365S-2-OEM" == model || "V350S" == model
                            || "V350S-2" == model || "V350S-2-HDL" == model || "V350S-2-OEM" == model
                            || "V343S" == model || "V343S-2" == model || "V132" == model
                            || "V132-2" == model || "V132-2-OEM" == model || "V355S-HDL" == model
                            || "dorsazo-ms358-bar-01" == model) {
                            // On these models the pending HDMI_OUT_60 flag is cleared and no hot
                            // plug report is sent.
                            HdmiMonitor.saveState("HDMI_OUT_60", false)
                            ParcelDecoder.logWarning("HdmiMonitor", null, "[handlerHdmiEvent][\u4e00\u4f53\u673a|All-in-one]", null)
                        } else {
                            // HDMI input/output status check
                            if (target.stateLocked) {
                                // Posted whenever stateLocked is set, before the paused check, so
                                // it still goes out while reporting is paused.
                                target.reportHandler?.post(HdmiReportTask().apply { demoMode = repeat })
                            }
                            // While reportingPaused is set, neither normal reports nor the
                            // instability check run.
                            if (!HdmiMonitor.reportingPaused) {
                                if (!target.isRapidFlicker()) {
                                    if (target.reportHandler != null) {
                                        // If a saved HDMI_IN_OUT_500 flag is still set, a type 4
                                        // report is posted once and the flag is cleared before the
                                        // on/off report.
                                        if (HdmiMonitor.loadState("HDMI_IN_OUT_500") as Boolean) {
                                            val clearState = false
                                            HdmiMonitor.saveState("HDMI_IN_OUT_500", clearState)
                                            target.reportHandler!!.post(HdmiEventReporter(4))
                                        }
                                        val hdmiEvent = if (repeat) "on" else "off"
                                        val reporter = HdmiEventReporter().apply {
                                            eventType = 0
                                            action = hdmiEvent
                                        }
                                        target.reportHandler!!.post(reporter)
                                        // An unplug schedules timeout task 0 after 60000 ms, that
                                        // is 60 s, on a new Timer. A plug then sends a type 2
                                        // report if HDMI_OUT_60 was saved true or timeoutState is
                                        // already 1. Both are reset afterwards, so the report is
                                        // sent only once.
                                        if (!repeat) {
                                            Timer().schedule(HdmiTimeoutTask(target, 0), 60000L)
                                        } else {
                                            if (HdmiMonitor.loadState("HDMI_OUT_60") as Boolean) {
                                                target.timeoutState = 1
                                            }
                                            if (target.timeoutState == 1) {
                                                target.reportHandler!!.post(HdmiEventReporter(2))
                                                target.timeoutState = 0
                                                HdmiMonitor.saveState("HDMI_OUT_60", false)
                                            }
                                        }
                                    }
                                }
                                // Rapid flicker is checked again after the normal path. When it is
                                // found, a type 3 report is posted and reporting is paused. The
                                // flag is also saved so the next accepted event posts a type 4
                                // report. Task 1 is scheduled after 900000 ms, that is 15 minutes.
                                if (target.isRapidFlicker() && target.reportHandler != null) {
                                    target.reportHandler!!.post(HdmiEventReporter(3))
                                    ParcelDecoder.logVerbose("HdmiMonitor", null, "[hdmi_in_out_500()][Hdmi Hardware UnStable]", null)
                                    HdmiMonitor.reportingPaused = true
                                    HdmiMonitor.saveState("HDMI_IN_OUT_500", true)
                                    Timer().schedule(HdmiTimeoutTask(target, 1), 900000L)
                                }
                            }
                        }
                    }
                }
            }

            9 -> {
                target as ConfigStore
                if (Intent.ACTION_SCREEN_ON.equals(intent!!.action)) {
                    ParcelDecoder.logError("LongTimeMonitor", null, "android.intent.action.SCREEN_ON-\u5c4f\u5e55\u4eae\u4e86", null)
                    // state 1 means screen on and 2 means off. screenOffSaved follows the screen
                    // only while the target is not locked.
                    target.state = 1
                    if (!target.locked && target.screenOffSaved) {
                        target.screenOffSaved = false
                    }
                } else if (Intent.ACTION_SCREEN_OFF.equals(intent.action)) {
                    ParcelDecoder.logError("LongTimeMonitor", null, "android.intent.action.SCREEN_OFF-\u5c4f\u5e55\u6697\u4e86", null)
                    target.state = 2
                    if (!target.locked && !target.screenOffSaved) {
                        target.screenOffSaved = true
                    }
                } else if ("example.dev.mockLongTime".equals(intent.action) && target.screenOffSaved) {
                    val store = KeyValueStore.instance
                    ActionBuilder.getInstance().put("longtime_last_screen_off", "true")
                    ParcelDecoder.logVerbose("LongTimeMonitor", null, "keep screen off saved", null)
                }
            }

            10 -> {
                val action = intent!!.action
                if (!TextUtils.isEmpty(action)) {
                    val s = Helpers.concatTwo("NtpManager~ time changed - action:", action)
                    if (ParcelDecoder.hasLogger()) ParcelDecoder.logError("ntp", null, s, null)
                    target as NtpManager
                    // Each action cancels and clears only its own pending timer before rechecking.
                    // Other non-empty actions are logged and nothing else happens.
                    if (action == "android.intent.action.TIME_SET") {
                        target.timeChangeTimer?.cancel()
                        target.timeChangeTimer = null
                        NtpManager.checkTimeChanged(target)
                    } else if (action == "android.intent.action.TIMEZONE_CHANGED") {
                        target.timeZoneChangeTimer?.cancel()
                        target.timeZoneChangeTimer = null
                        NtpManager.checkTimeChanged(target)
                    }
                }
            }

            else -> {
                target as HttpRequest
                // A missing "cmd" extra, a command line that fails to parse, or a null runner all
                // end the branch silently. Otherwise the parsed name, extra and arguments run on
                // the console's runner with the source label "adb".
                val cmdStr = intent!!.getStringExtra("cmd")
                if (cmdStr != null) {
                    val scheduler = ConsoleRouter2.scheduler
                    val parsed = ByteUtils.parseCommandLine(cmdStr)
                    if (parsed != null) {
                        val messageLoop = target.runner
                        messageLoop?.execute(target, "adb", parsed.name, parsed.extra, parsed.args as Array<out String>)
                    }
                }
            }
        }
    }
}
