/*
 * Keeps the device's scheduled power-off and power-on in step with OnOffs lists held per source.
 * Lists arrive from the settings app over Binder, from the saved cloud schedule and from
 * setConfig. setOnOffs merges them into onOffList, rebuilds groups, persists them and calls
 * applyOnOff. applyOnOff resolves groups against the clock into schedule, programs the next
 * power-on through the BaseOnOff impl, runs a repeating countdown UI, posts powerOff and then
 * reposts itself for the next change. Timed power-offs and reboots go into a capped record list,
 * stored in the key-value store together with the next power-on and runtime info.
 */
package app.onoff

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import app.runtime.BaseModule
import app.runtime.AppGlobals as Env
import app.config.ConfigKeys
import app.screen2.ScreenEventDispatcher
import app.job.FunctionTask
import app.binding.ParcelDecoder as Logger
import app.power.PowerState
import app.range.TimeRules
import app.screen3.ScreenService2
import app.screen3.ScreenSettings
import app.screen3.ScreenStore
import app.core.ScreenOnKeeper
import app.core.ModuleManager
import dorsazo.client.ClipBootToken
import dorsazo.client.KeyValueStore
import app.media.TimeParser as Times
import app.verify.IndexedValue
import com.dorsazo.data.OnOffs
import com.dorsazo.server.monitor.ActivityPowerOff
import com.dorsazo.server.report.UmengReporter
import com.umeng.analytics.MobclickAgent
import java.util.TimeZone
import kotlinx.serialization.builtins.ListSerializer

/**
 * Implements ScreenSettings; its overrides isEnabled and setOnOffs(OnOffs?) are entered from other
 * apps, and each checks the caller's package through Binder.getCallingUid before acting.
 */
class OnOffManager : BaseModule(), ScreenSettings {
    /**
     * Countdown UI launches still allowed; applyOnOff sets it to 5 and each startPowerOffUi launch
     * takes one off.
     */
    var countdown: Int = 0
    /**
     * Pending delayed tasks: the next applyOnOff, the countdown UI repeat and the scheduled
     * powerOff; each is cancelled before it is replaced.
     */
    var applyTask: FunctionTask? = null
    var uiTask: FunctionTask? = null
    var powerOffTask: FunctionTask? = null
    var started: Boolean = false
    val keeper: ScreenOnKeeper = ScreenOnKeeper.instance
    val store: KeyValueStore = KeyValueStore.instance
    /**
     * Event history, newest first, capped at 20 by addRecord.
     */
    val records: ArrayList<Record> = ArrayList()
    /**
     * Last programmed power-on (type, time, reason); its time stays 0 until setupPowerOn or
     * markReboot replaces it.
     */
    var nextOn: NextPowerOn = NextPowerOn("", 0L, "")
    /**
     * Power control used to set power-on times and power off; swapped by
     * updateOnOffImplByFallback, and when null no power-on is programmed.
     */
    var impl: BaseOnOff? = OnOffSelector.impl
    val packageManager: PackageManager = Env.context().packageManager
    val rules: TimeRules = TimeRules()
    /**
     * Entries from every source together; each entry's source field tells which caller owns it,
     * and setOnOffs replaces per source.
     */
    @JvmField val onOffList: ArrayList<OnOffs> = ArrayList()
    /**
     * One OnOffGroups per onOffList entry, rebuilt by setOnOffs and handed to OnOffResolver.
     */
    val groups: ArrayList<OnOffGroups> = ArrayList()
    /**
     * Last resolved state: isOn null means no rule applies, otherwise nextChange is when the state
     * flips.
     */
    var schedule: OnOffResult = OnOffResult.EMPTY
    val dispatcher: ScreenEventDispatcher = ScreenEventDispatcher(5, this)
    /**
     * Mode 1 reacts to clock and time zone changes; screenReceiver below uses mode 0 for screen on
     * and off.
     */
    val timeReceiver: ScreenTimeReceiver = ScreenTimeReceiver(this, 1)
    val callback: IndexedValue = IndexedValue(5, this)
    val powerOffBinder: PowerOffBinder = PowerOffBinder(this)
    val screenReceiver: ScreenTimeReceiver = ScreenTimeReceiver(this, 0)

    /**
     * Registers the onoff_onoffs config key and, when the selected impl is already ScreenOnOff,
     * tells PowerState to use its screen-off fallback.
     */
    init {
        ConfigKeys.keys.addAll(arrayOf("onoff_onoffs"))
        if (impl is ScreenOnOff) {
            PowerState.get().screenOffFallback = true
        }
    }

    /**
     * Inserts at the front and trims from the end, so after 25 adds only the 20 newest remain; the
     * whole list is written under onoff_records on each call.
     */
    fun addRecord(record: Record) {
        val records = this.records
        records.add(0, record)
        while (records.size > 20) {
            records.removeAt(records.lastIndex)
        }
        store.put("onoff_records", store.adapter(ListSerializer(Record.serializer())), records)
    }

    /**
     * Only one allowed calling package is honoured: its keep-screen-on request is posted to the
     * main loop and true is returned at once. A null or empty reason gives tag null, so keepOn is
     * true with an empty tag; reason "ad" gives tag "<pkg>-ad" and keepOn false. Callers whose uid
     * maps to no package or to another package are logged and get false.
     */
    override fun isEnabled(reason: String?): Boolean {
        val callingUid: Int = Binder.getCallingUid()
        val packagesForUid: Array<out String>? = packageManager.getPackagesForUid(callingUid)
        if (packagesForUid != null && packagesForUid.isNotEmpty()) {
            // Only the first package sharing the uid is checked.
            val pkg: String = packagesForUid.first()
            if (pkg == "com.dorsazo.kfcdisplay") {
                var tag: String? = null
                if (reason != null && reason.isNotEmpty()) {
                    tag = "$pkg-$reason"
                }
                val keepOn: Boolean = tag == null || tag.isEmpty()
                val keepTag: String = tag ?: ""
                Env.mainLoop().post { keeper.setKeepOn(keepTag, keepOn, false) }
                return true
            }
            val msg = "ignoreScreenpOff by non-white-list app: $pkg"
            if (Logger.isEnabled()) {
                Logger.warn("OnOff", null, msg, null)
            }
            return false
        }
        val msg = "setOnOff ignored by no pkg found for uid[$callingUid]"
        if (Logger.isEnabled()) {
            Logger.warn("OnOff", null, msg, null)
        }
        return false
    }

    /**
     * Resolves groups at the current time into schedule and acts on it, but only once the clock is
     * past the threshold. No matching rule (isOn null) cancels every pending task and clears the
     * power-on time with 0. When off, the next power-on is set to nextChange and, if the settings
     * app supports it, a countdown UI starts and powerOff is posted. When on, pending power-off
     * work is dropped.
     */
    fun applyOnOff() {
        // Captured once so resolve and the repost delay use the same instant.
        val currentTimeMillis: Long = System.currentTimeMillis()
        // Only act once the system clock has been set
        if (System.currentTimeMillis() > 1607583758000L) {
            val result: OnOffResult = OnOffResolver.resolve(groups, currentTimeMillis, true)
            schedule = result
            val isOn: Boolean? = result.isOn
            if (isOn == null) {
                applyTask?.cancel()
                applyTask = null
                clearTasks()
                impl?.setPowerOnTime(0L)
                return
            }
            val nextChange: Long = result.nextChange
            if (!isOn) {
                // The power-on reason is the resolved result's label and detail joined by a slash.
                setupPowerOn(nextChange, "${result.label}/${result.detail}")
            }
            if (isSettingsSupported() && !isOn) {
                // Reads the nextOn that setupPowerOn has just stored when an impl exists; a
                // long-time-off reason gives a 300 s countdown, anything else 60 s.
                val longOff: Boolean = nextOn.reason.contains("long-time-off")
                countdown = 5
                val seconds: Int = if (longOff) 300 else 60
                // powerOff fires 30 s after the countdown ends: 60 s gives 90000 ms, 300 s gives
                // 330000 ms.
                val delay: Long = (seconds + 30) * 1000L
                // Cancels an earlier powerOff or UI repeat so only one countdown runs.
                clearTasks()
                val task = FunctionTask(::powerOff)
                Env.mainLoop().postDelayed(task, delay)
                powerOffTask = task
                startPowerOffUi(seconds)
            } else if (isOn) {
                clearTasks()
            }
            applyTask?.cancel()
            // Example: now 1000 and nextChange 61000 post the next run in 60100 ms; a nextChange
            // that is not ahead posts nothing, and the old applyTask stays cancelled.
            if (currentTimeMillis < nextChange) {
                val task = FunctionTask(::applyOnOff)
                Env.mainLoop().postDelayed(task, nextChange - currentTimeMillis + 100)
                applyTask = task
            }
        }
    }

    /**
     * Sets the time zone used by rules under its lock and registers as the screen module's
     * listener before any stored state is loaded.
     */
    override fun init() {
        val zone: TimeZone = TimeZone.getDefault()
        synchronized(rules) {
            rules.zone = zone
        }
        val screen = ModuleManager.getLocalModule("screen") as ScreenService2?
        if (screen != null) {
            screen.listener = this
        }
        // Settings-app package events come back as refreshSchedule (index 5).
        app.pkg2.PackageMonitor.getInstance(Env.context()).addListener(callback)
        // The stored records, next power-on, runtime and lists come back through didInit.
        Env.getDbScope().post(OnOffTask(this, 0))
        Env.workLoop().post(FunctionTask(::loadOnOffs))
    }

    /** Stored state in (OnOffTask kind 0); OnOffUpdateFunction kind 0 restores it. */
    fun didInit(records: List<Record>?, nextOn: NextPowerOn?, runtime: RuntimeInfo?, onOffs: List<OnOffs>?, forceFallback: Boolean) {
        OnOffUpdateFunction(5, this, OnOffManager::class.java, "didInit", "didInit", 0, 0)
            .invoke(records, nextOn, runtime, onOffs, forceFallback)
    }

    /** The force-fallback switch of the onoff command (stored as onoff_force_fallback). */
    var initialized: Boolean = false

    val onOffImpl: BaseOnOff? get() = impl

    /** The console's and other sources' lists by source (replaces that source's entries). */
    fun setConfig(source: String, onOffs: List<OnOffs>) = setOnOffs(source, onOffs)

    fun updateFallback(fallback: Boolean) = updateOnOffImplByFallback(fallback)

    /** The settings app changed (package event, index 5): whether it handles power-on may have changed. */
    fun refreshSchedule() = applyOnOff()

    /**
     * Accepts lists only from the settings package. A null OnOffs or one with an empty list clears
     * the settings entries, anything else replaces them with that one entry. The change is posted
     * to the main loop; other callers are only logged.
     */
    override fun setOnOffs(offs: OnOffs?) {
        val callingUid: Int = Binder.getCallingUid()
        val packagesForUid: Array<out String>? = packageManager.getPackagesForUid(callingUid)
        if (packagesForUid != null && packagesForUid.isNotEmpty()) {
            val pkg: String = packagesForUid.first()
            if (pkg == "com.dorsazo.settings") {
                val list: List<OnOffs> = if (offs != null && offs.list.isNotEmpty()) listOf(offs) else emptyList()
                Env.mainLoop().post { setOnOffs("settings", list) }
                return
            }
            val msg = "setOnOff by non-white-list app: $pkg"
            if (Logger.isEnabled()) {
                Logger.warn("OnOff", null, msg, null)
            }
            return
        }
        val msg = "setOnOff ignored by no pkg found for uid[$callingUid]"
        if (Logger.isEnabled()) {
            Logger.warn("OnOff", null, msg, null)
        }
    }

    /**
     * Cancels the pending powerOff and countdown repeat but leaves applyTask in place.
     */
    fun clearTasks() {
        powerOffTask?.cancel()
        powerOffTask = null
        uiTask?.cancel()
        uiTask = null
    }

    /**
     * Off only while the schedule says off and its next change is still ahead; a past nextChange
     * counts as on until applyOnOff runs again.
     */
    @Synchronized
    fun isOff(): Boolean {
        val currentTimeMillis: Long = System.currentTimeMillis()
        val schedule: OnOffResult = this.schedule
        return schedule.isOn == false && currentTimeMillis < schedule.nextChange
    }

    /**
     * Returns quietly when nothing is saved; otherwise parses on the io executor and hands the
     * result back on the main loop, so setOnOffs runs there.
     */
    fun loadOnOffs() {
        val json: String = ScreenStore.instance.getSavedOnoffs() ?: return
        Env.ioExecutor().post(FunctionTask {
            val onOffs = OnOffsParser.parse(json)
            Env.mainLoop().post(FunctionTask { didGotOnOffs(onOffs) })
        })
    }

    /** The cloud's schedule (null: none) replaces the "api" entries. */
    fun didGotOnOffs(onOffs: OnOffs?) {
        setOnOffs("api", if (onOffs != null && onOffs.list.isNotEmpty()) listOf(onOffs) else emptyList())
    }

    @Synchronized
    override fun getOnOffList(): ArrayList<OnOffs> {
        return onOffList
    }

    /**
     * Logs and, when analytics reporting is on, sends a sys_reboot event with model and cause
     * before telling the SDK the process is ending. Once initialized it also records
     * reboot-power-off and stores nextOn of type reboot at the current time, which
     * updateByTimeSync can match within 180 s to relabel the next manual power-on as
     * reboot-power-on.
     */
    fun markReboot(cause: String) {
        val msg = "markReboot: $cause"
        if (Logger.isEnabled()) {
            Logger.warn("OnOff", null, msg, null)
        }
        val reporter: UmengReporter = UmengReporter.instance
        if (reporter.enabled) {
            val reportMsg = "Umeng~ reportReboot, reason: $cause"
            if (Logger.isEnabled()) {
                Logger.note("report", reportMsg)
            }
            val map: Map<String, String> = mapOf("model" to Build.MODEL, "reason" to cause)
            MobclickAgent.onEvent(reporter.context, "sys_reboot", map)
            MobclickAgent.onKillProcess(Env.context())
        }
        if (!isInited()) {
            return
        }
        val currentTimeMillis: Long = System.currentTimeMillis()
        val token: String = ClipBootToken.instance.token
        addRecord(Record(event = "reboot-power-off", time = currentTimeMillis, info = cause, bootToken = token, uptime = SystemClock.uptimeMillis()))
        nextOn = NextPowerOn("reboot", currentTimeMillis, cause)
        store.put("onoff_next_on", store.adapter(NextPowerOn.serializer()), nextOn)
    }

    /**
     * Called by the posted task and by startPowerOffUi; it does nothing unless schedule is still
     * off, so a schedule that turned on meanwhile does not power down.
     */
    fun powerOff() {
        if (Logger.isEnabled()) {
            Logger.warn("OnOff", null, "powerOff!!!", null)
        }
        clearTasks()
        if (schedule.isOn == false) {
            val currentTimeMillis: Long = System.currentTimeMillis()
            val schedule: OnOffResult = this.schedule
            val info: String = "${schedule.label}/${schedule.detail}"
            val uptimeMillis: Long = SystemClock.uptimeMillis()
            val token: String = ClipBootToken.instance.token
            addRecord(Record(event = "timed-power-off", time = currentTimeMillis, info = info, bootToken = token, uptime = uptimeMillis))
            // Keeps at least 10 s before power-on: with nextOn.time 4 s ahead, or already past,
            // power-on moves to now plus 10000 ms with the same reason.
            if (nextOn.time - currentTimeMillis < 10000L) {
                if (Logger.isEnabled()) {
                    Logger.warn("OnOff", null, "powerOff, power on gap too small, reset", null)
                }
                setupPowerOn(currentTimeMillis + 10000, nextOn.reason)
            }
            impl?.powerOff()
        }
    }

    /**
     * Replaces only the entries whose source matches. When the old entries equal the new list, in
     * order, nothing happens, so a repeated list causes no save or reapply. Otherwise the merged
     * list is swapped under the instance lock, groups are rebuilt from all entries, the whole list
     * is stored under onoff_onoffs, the schedule is reapplied and the screen module gets this
     * source's new list only.
     */
    internal fun setOnOffs(source: String, onOffs: List<OnOffs>) {
        val current: ArrayList<OnOffs> = onOffList
        val old: ArrayList<OnOffs> = ArrayList()
        for (item in current) {
            if (item.source == source) {
                old.add(item)
            }
        }
        if (old != onOffs) {
            synchronized(this) {
                current.removeAll(old.toSet())
                current.addAll(onOffs)
            }
            groups.clear()
            groups.addAll(current.map { OnOffGroups(it) })
            val saved: ArrayList<OnOffs> = ArrayList(current)
            store.put("onoff_onoffs", store.adapter(ListSerializer(OnOffs.serializer())), saved)
            val msg = "setOnOffs, config change[$source]: $saved"
            if (Logger.isEnabled()) {
                Logger.info("OnOff", null, msg, null)
            }
            applyOnOff()
            val screen = ModuleManager.getLocalModule("screen") as ScreenService2?
            screen?.onOnOffsChanged(onOffs)
        }
    }

    /**
     * Does nothing when the settings app can't handle power-on or no impl exists. Otherwise nextOn
     * is stored as timed before the impl is told, then the impl's time is read back; a mismatch is
     * only logged and nextOn keeps the requested time.
     */
    fun setupPowerOn(time: Long, info: String) {
        if (!isSettingsSupported()) {
            val msg = "setupPowerOn: ${Times.format(time)} ignore by settings"
            if (Logger.isEnabled()) {
                Logger.info("OnOff", null, msg, null)
            }
            return
        }
        val msg = "setupPowerOn: " + Times.format(time)
        if (Logger.isEnabled()) {
            Logger.info("OnOff", null, msg, null)
        }
        val impl: BaseOnOff? = this.impl
        if (impl == null) {
            if (Logger.isEnabled()) {
                Logger.warn("OnOff", null, "Onoff impl not found!!!", null)
            }
            return
        }
        nextOn = NextPowerOn("timed", time, info)
        store.put("onoff_next_on", store.adapter(NextPowerOn.serializer()), nextOn)
        impl.setPowerOnTime(time)
        val actual: Long = impl.getPowerOnTime()
        if (actual != time) {
            val failMsg = "setupPowerOn failed, ${Times.format(time)} vs ${Times.format(actual)}"
            if (Logger.isEnabled()) {
                Logger.warn("OnOff", null, failMsg, null)
            }
        }
    }

    /**
     * Stops once the schedule is no longer off or countdown reaches 0. With the screen off it
     * powers off at once; otherwise it opens ActivityPowerOff in a new task
     * (FLAG_ACTIVITY_NEW_TASK, needed outside an activity) with the binder and seconds. From
     * applyOnOff's countdown of 5 that means launches at 0, 10, 20, 30 and 40 s, before powerOff
     * at 90 or 330 s.
     */
    fun startPowerOffUi(seconds: Int) {
        if (schedule.isOn == false && countdown > 0) {
            if (Logger.isEnabled()) {
                Logger.info("OnOff", null, "start power off ui", null)
            }
            if (!(Env.context().getSystemService("power") as PowerManager).isScreenOn) {
                if (Logger.isEnabled()) {
                    Logger.info("OnOff", null, "directly power off when screen off.", null)
                }
                powerOff()
                return
            }
            val intent: Intent = Intent(Env.context(), ActivityPowerOff::class.java)
            intent.setFlags(0x10000000)
            val bundle: Bundle = Bundle()
            bundle.putBinder("ipc", powerOffBinder)
            bundle.putInt("count-down-seconds", seconds)
            intent.putExtras(bundle)
            Env.context().startActivity(intent)
            countdown--
            uiTask?.cancel()
            // Show the countdown again until it has been shown `countdown` times
            val task = FunctionTask { startPowerOffUi(seconds) }
            Env.mainLoop().postDelayed(task, 10000L)
            uiTask = task
        }
    }

    /**
     * Once the clock is past the threshold it stores fresh runtime info and fixes one
     * manual-power-on record of this boot; records are newest first, so the latest match is taken.
     */
    fun updateByTimeSync() {
        if (Logger.isEnabled()) {
            Logger.warn("OnOff", null, "updateByTimeSync", null)
        }
        if (System.currentTimeMillis() > 1607583758000L) {
            val token: String = ClipBootToken.instance.token
            val currentTimeMillis: Long = System.currentTimeMillis()
            val uptimeMillis: Long = SystemClock.uptimeMillis()
            val runtime = RuntimeInfo(time = currentTimeMillis, uptime = uptimeMillis, bootToken = token)
            store.put("onoff_runtime", store.adapter(RuntimeInfo.serializer()), runtime)
            val records: ArrayList<Record> = this.records
            var changed = false
            // Re-date the first manual power-on of this boot from the now valid clock
            records.forEachIndexed { index, record ->
                if (!changed && record.bootToken == token) {
                    if (record.event == "manual-power-on") {
                        var event = "manual-power-on"
                        val nextOn: NextPowerOn = this.nextOn
                        val time: Long = nextOn.time
                        // A power-on within 180 s of the planned nextOn time is labelled by its
                        // type, e.g. timed-power-on or reboot-power-on.
                        if (time != 0L && Math.abs(time - currentTimeMillis) <= 180000L) {
                            event = nextOn.type + "-power-on"
                        }
                        // The time becomes now minus uptime, the boot moment: now 500000 and
                        // uptime 60000 give 440000.
                        val updated = Record(event = event, time = currentTimeMillis - uptimeMillis, info = record.info, bootToken = record.bootToken, uptime = uptimeMillis)
                        records[index] = updated
                        val msg = "update: $updated"
                        if (Logger.isEnabled()) {
                            Logger.warn("OnOff", null, msg, null)
                        }
                        changed = true
                    }
                }
            }
            // The list is written back only when a record changed.
            if (changed) {
                store.put("onoff_records", store.adapter(ListSerializer(Record.serializer())), records)
            }
        }
    }

    /**
     * Swaps between ScreenOnOff and the selector's impl only when the mode actually changes, so
     * repeated calls with the same flag leave impl alone.
     */
    fun updateOnOffImplByFallback(fallback: Boolean) {
        if (fallback && impl !is ScreenOnOff) {
            impl = ScreenOnOff()
            if (Logger.isEnabled()) {
                Logger.info("OnOff", null, "updateOnOffImplByFallback: 关屏实现开关机", null)
            }
        } else if (!fallback && impl is ScreenOnOff) {
            val selected: BaseOnOff? = OnOffSelector.impl
            impl = selected
            val msg = "updateOnOffImplByFallback: ${selected?.name}"
            if (Logger.isEnabled()) {
                Logger.info("OnOff", null, msg, null)
            }
        }
    }

    /**
     * Stores time, uptime and boot token, then reposts itself every 120000 ms; each call starts
     * its own repeating chain.
     */
    fun updateRuntimeInfo() {
        val token: String = ClipBootToken.instance.token
        val runtime = RuntimeInfo(time = System.currentTimeMillis(), uptime = SystemClock.uptimeMillis(), bootToken = token)
        store.put("onoff_runtime", store.adapter(RuntimeInfo.serializer()), runtime)
        Env.mainLoop().postDelayed(FunctionTask(::updateRuntimeInfo), 120000L)
    }

    companion object {

        /**
         * Created on first use; defaultConfig hands out this same instance.
         */
        val instance: OnOffManager by lazy { OnOffManager() }

        @JvmField
        val defaultConfig: Lazy<OnOffManager> = lazy { instance }

        /**
         * Whether the installed settings app handles power-on times; true when it is not installed.
         */
        @JvmStatic
        fun isSettingsSupported(): Boolean {
            val packageManager: PackageManager = Env.context().packageManager
            try {
                // Uses the last four digits of versionCode: 12065 gives 2065, major 2 and minor
                // 65, so it is supported. Major 1 needs minor 69 or more, major 2 needs 60 or
                // more, and any other major is unsupported; 1050 gives major 1, minor 50, so
                // false.
                val version: Int = packageManager.getPackageInfo("com.dorsazo.settings", 0).versionCode % 10000
                val major: Int = version / 1000
                val minor: Int = version % 1000
                if (if (major != 1) major != 2 || minor < 60 else minor < 69) {
                    return false
                }
            } catch (e: PackageManager.NameNotFoundException) {
            }
            return true
        }
    }
}
