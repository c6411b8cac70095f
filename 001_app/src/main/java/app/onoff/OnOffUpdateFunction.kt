/*
 * Restores on/off scheduling state at startup and forwards console commands, with the path chosen
 * by the kind value given at construction. For kind 0 the receiver is an OnOffManager. Loaded
 * schedules and saved records are copied into it, and the boot token is compared with the saved
 * runtime info to add power-off and power-on records. The record list is then capped and stored,
 * schedules are applied, broadcast receivers and a screen listener are registered, and markInited
 * runs last. Other kinds cast the receiver to one of three console types and pass the five
 * arguments to its onCommand.
 */
package app.onoff

import android.content.IntentFilter
import android.os.Build
import android.os.SystemClock
import app.console.BlockingConsole
import app.console.ImConsoleHandler
import app.core.ModuleManager
import dorsazo.client.ClipBootToken
import app.screen3.ScreenService2
import app.shell.ImConsole
import app.runtime.AppGlobals as AppContext
import app.binding.ParcelDecoder as Logger
import app.media.TimeParser as TimeFormat
import com.dorsazo.data.OnOffs
import com.dorsazo.module.shell.ShellData
import com.dorsazo.server.report.UmengReporter as Reporter
import kotlinx.serialization.builtins.ListSerializer
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Acts as a five-argument function over the bound receiver; kind is not passed to the superclass
 * and only selects the branch in invoke.
 */
class OnOffUpdateFunction(
    arity: Int,
    boundReceiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    private val kind: Int
) : FunctionReferenceImpl(arity, boundReceiver, owner, name, signature, flags),
    Function5<Any?, Any?, Any?, Any?, Any?, Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?, p5: Any?): Any? {
        // Any kind other than 0, 1 or 2 falls through to the ImConsole branch.
        when (kind) {
            0 -> {
                val savedRecords = p1 as List<Record>?
                val reason = p2 as NextPowerOn?
                val runtimeInfo = p3 as RuntimeInfo?
                val loadedOnOffs = p4 as List<OnOffs>?
                val enabled = p5 as Boolean
                val manager = receiver as OnOffManager
                val onOffs = manager.onOffList
                // loadedOnOffs is appended, not swapped in, and groups is rebuilt from the whole
                // onOffList with one OnOffGroups per entry; with null, both lists stay as they
                // were.
                if (loadedOnOffs != null) {
                    onOffs.addAll(loadedOnOffs)
                    val items = manager.groups
                    items.clear()
                    items.addAll(onOffs.map { OnOffGroups(it) })
                }
                val records = manager.records
                // Saved records replace the current list only when present, and they must be in
                // place before the boot-token check below, which searches them.
                if (savedRecords != null) {
                    records.clear()
                    records.addAll(savedRecords)
                }
                // enabled is the stored force-fallback switch.
                manager.initialized = enabled
                manager.updateOnOffImplByFallback(enabled)
                if (reason != null) {
                    manager.nextOn = reason
                }
                val bootToken = ClipBootToken.instance.token
                var changed = false
                // A different boot token means the device was restarted since the last saved state
                if (runtimeInfo != null && runtimeInfo.bootToken != bootToken) {
                    val lastToken = runtimeInfo.bootToken
                    // Looks for a power-off event logged during the previous boot; without one,
                    // that boot ended unrecorded, so a manual-power-off dated at the last saved
                    // runtime time goes to the front of the list.
                    val powerOff = records.firstOrNull { it.bootToken == lastToken && it.event.endsWith("power-off") }
                    if (powerOff == null) {
                        records.add(0, Record(runtimeInfo.time, "manual-power-off", "", 0L, runtimeInfo.bootToken))
                        changed = true
                    }
                    // A clock this far in the past suggests the real-time clock is not running
                    if (System.currentTimeMillis() <= 1607583758000L) {
                        Reporter.instance.report(
                            "sys_warn_rtc_not_work", false,
                            mapOf(
                                "model" to Build.MODEL,
                                "version" to Build.VERSION.INCREMENTAL,
                                "server_version" to AppContext.getAppContext().packageManager
                                    .getPackageInfo(AppContext.getPackageName(), 0).versionName
                            )
                        )
                        val message = "RTC may not work, current time: " + TimeFormat.format(System.currentTimeMillis())
                        if (Logger.isEnabled()) {
                            Logger.w("OnOff", null, message, null)
                        }
                    }
                }
                // True on first run (no runtime info) or after a reboot; a process restart within
                // the same boot keeps the token and adds no power-on record.
                if (runtimeInfo == null || runtimeInfo.bootToken != bootToken) {
                    val now = System.currentTimeMillis()
                    val uptime = SystemClock.uptimeMillis()
                    // Boot wall time is now minus uptime, e.g. now 1,000,000,000 and uptime 60,000
                    // give 999,940,000.
                    val bootTime = now - uptime
                    // The stored reason is used only if its time lies within 180,000 ms (3
                    // minutes) of that boot time; otherwise the boot is recorded as manual.
                    val record = if (reason != null && Math.abs(reason.time - bootTime) <= 180000L) {
                        Record(bootTime, reason.type + "-power-on", reason.reason, uptime, bootToken)
                    } else {
                        Record(bootTime, "manual-power-on", "", uptime, bootToken)
                    }
                    records.add(0, record)
                    changed = true
                }
                // Index 0 holds the newest record, so dropping from the end keeps the 20 newest;
                // the list is written back when a record was added or it exceeded the cap, e.g. 21
                // entries lose the oldest one.
                if (changed || records.size > 20) {
                    while (records.size > 20) {
                        records.removeAt(records.lastIndex)
                    }
                    val store = manager.store
                    store.put("onoff_records", store.adapter(ListSerializer(Record.serializer())), records)
                }
                // Schedules are applied and runtime info refreshed only after the records are
                // settled.
                manager.applyOnOff()
                manager.updateRuntimeInfo()
                val timeFilter = IntentFilter()
                timeFilter.addAction("android.intent.action.TIME_SET")
                timeFilter.addAction("android.intent.action.TIMEZONE_CHANGED")
                AppContext.getAppContext().registerReceiver(manager.timeReceiver, timeFilter)
                val screenFilter = IntentFilter()
                screenFilter.addAction("android.intent.action.SCREEN_ON")
                screenFilter.addAction("android.intent.action.SCREEN_OFF")
                AppContext.getAppContext().registerReceiver(manager.screenReceiver, screenFilter)
                app.screen3.ScreenManager.instance.addScreenListener(manager.dispatcher)
                // A clock that became valid meanwhile re-dates this boot's power-on record.
                manager.updateByTimeSync()
                (ModuleManager.getLocalModule("screen") as ScreenService2?)?.onOnOffsChanged(onOffs)
                // markInited runs last, after the receivers, the screen listener and the screen
                // module are set up.
                manager.markInited()
            }
            1 -> {
                (receiver as ImConsoleHandler).onCommand(
                    p1 as String, p2 as String, p3 as Boolean, p4 as String?, p5 as ShellData?
                )
            }
            2 -> {
                (receiver as BlockingConsole).onCommand(
                    p1 as String, p2 as String, p3 as Boolean, p4 as String?, p5 as ShellData?
                )
            }
            else -> {
                (receiver as ImConsole).onCommand(
                    p1 as String, p2 as String, p3 as Boolean, p4 as String?, p5 as ShellData?
                )
            }
        }
        return Unit
    }
}
