/*
 * Turns a one-argument call into an action on the bound receiver, where kind fixes both the
 * receiver type and how p1 is cast. Every kind except 6 returns Unit; kind 6 parses an on/off
 * policy from JSON and returns OnOffs or null. Some kinds do the work in place, while others hand
 * it to another scope: kind 12 posts didInited to the main scope, and kind 17 posts checkLanip to
 * the API scope. Kind 17 applies a screen init result to ScreenManager. If the environment prefix
 * of the token changed, it clears cached screen data first and returns early after requesting the
 * screen again. The secondary constructor builds the kind 13 reference.
 */
package app.netcore2

import app.binding.ParcelDecoder
import app.bridge.ServiceFactory
import app.console.PairCmd
import app.console.RebootCmd
import app.core.ConfigDispatcher
import app.core.PendingInstall
import app.data.ScreenFetchState
import app.dispatch.DispatchConfigStore
import app.dispatch.DispatchUtils
import app.job.Arg3Task
import app.job.FunctionTask
import app.media.TimeParser
import app.netcore.EngineBase
import app.onoff.ApiOnOffParser
import ipc.PairDevice
import app.pkg2.BindNotifier
import ashy.earl.common.util.SnapshotIterator as ListenerIterator
import app.pkg3.PackageReporter
import app.runtime.AppGlobals
import app.screen2.FunctionRefAdapter
import app.screen2.ScreenEventListener
import app.screen3.FunctionTaskItem
import app.screen3.NormalRotator
import app.screen3.ScreenAction
import app.screen3.ScreenResultCallback
import app.screen3.ScreenInitResult
import app.screen3.ScreenManager
import app.screen3.ScreenResult
import app.screen3.Tx3288Rotation
import app.shell.LogSender
import app.range.TimeRules
import com.dorsazo.data.OnOffs
import com.dorsazo.data.ReportInfo
import com.dorsazo.data.ScreenInfo
import java.util.Calendar
import kotlin.jvm.internal.FunctionReferenceImpl
import nfc.NfcModule
import org.json.JSONObject
import sorting.ActionBuilder

/**
 * Bound function reference whose [kind] selects which receiver method is invoked.
 */
class ScreenCallbackAdapter(
    arity: Int,
    receiver: Any?,
    ownerClass: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val kind: Int
) : FunctionReferenceImpl(arity, receiver, ownerClass, name, signature, flags), (Any?) -> Any? {

    /**
     * Kinds without their own branch, such as 0 to 3 and 7 to 11, fall into the reboot branch;
     * receiver and p1 are cast without checks, so a kind paired with the wrong receiver throws
     * ClassCastException.
     */
    override fun invoke(p1: Any?): Any? {
        return when (kind) {
            4, 5 -> {
                val devices = p1 as List<*>
                (this.receiver as NfcModule).onInputDevices(devices)
                Unit
            }
            6 -> {
                val json = p1 as String
                this.receiver as ApiOnOffParser
                var result: OnOffs? = null
                // JSONObject throws on malformed text, and only the first element of "data" is
                // read. A missing or empty array, deploy_info or on_off_policy leaves the result
                // null, while a present policy always yields OnOffs, even with an empty list.
                val data = JSONObject(json).optJSONArray("data")
                if (data != null && data.length() != 0) {
                    val item = data.optJSONObject(0)
                    if (item != null) {
                        val deployInfo = item.optJSONObject("deploy_info")
                        if (deployInfo != null) {
                            // One calendar, zeroed at the epoch in TimeRules.ShanghaiZone, is
                            // reused for every parse, and each value is read through timeInMillis
                            // right after the parse that set it.
                            val calendar = Calendar.getInstance(TimeRules.ShanghaiZone)
                            calendar.timeInMillis = 0L
                            val policy = deployInfo.optJSONObject("on_off_policy")
                            if (policy != null) {
                                val onOffs = ArrayList<OnOffs.OnOff>()
                                val everyDay = policy.optJSONArray("every_day")
                                var everyDayOnOff: OnOffs.OnOff? = null
                                // every_day is used only when it holds exactly two strings, on
                                // time then off time; any other length adds no every-day entry.
                                if (everyDay != null && everyDay.length() == 2) {
                                    TimeParser.parseTime(0, everyDay.optString(0), calendar)
                                    val onTime = calendar.timeInMillis
                                    if (onTime != -1L) {
                                        TimeParser.parseTime(0, everyDay.optString(1), calendar)
                                        val offTime = calendar.timeInMillis
                                        if (offTime != -1L) {
                                            everyDayOnOff = OnOffs.OnOff(onTime, offTime, 1, true)
                                        }
                                    }
                                }
                                if (everyDayOnOff != null) {
                                    onOffs.add(everyDayOnOff)
                                }
                                val sheet = policy.optJSONArray("scheduling_sheet")
                                if (sheet != null) {
                                    val scheduled = ArrayList<OnOffs.OnOff>(sheet.length())
                                    val length = sheet.length()
                                    // Entries that are not JSON objects are skipped without
                                    // affecting the others.
                                    for (i in 0 until length) {
                                        val entry = sheet.optJSONObject(i)
                                        if (entry != null) {
                                            TimeParser.parseDate(entry.optString("date"), calendar)
                                            TimeParser.parseTime(0, entry.optString("open_time"), calendar)
                                            val openTime = calendar.timeInMillis
                                            TimeParser.parseTime(0, entry.optString("close_time"), calendar)
                                            var closeTime = calendar.timeInMillis
                                            // A close time not after the open time belongs to the next day
                                            if (closeTime <= openTime) {
                                                // For example, open 22:00 and close 02:00 on one
                                                // date give a close four hours after the open, and
                                                // equal times give a full 24-hour span.
                                                closeTime += 86400000L
                                            }
                                            // A missing business_open counts as 1 (open), and any
                                            // other value makes the entry closed; scheduled
                                            // entries carry 5 where the every-day entry carries 1.
                                            val businessOpen = entry.optInt("business_open", 1) == 1
                                            scheduled.add(OnOffs.OnOff(openTime, closeTime, 5, businessOpen))
                                        }
                                    }
                                    // Scheduled entries come after the every-day entry in the
                                    // list.
                                    onOffs.addAll(scheduled)
                                }
                                result = OnOffs("api", onOffs)
                            }
                        }
                    }
                }
                result
            }
            12 -> {
                val packages = p1 as String
                val reporter = this.receiver as PackageReporter
                val serializer = ParcelDecoder.listSerializer(ReportInfo.serializer())
                val store = reporter.store
                @Suppress("UNCHECKED_CAST")
                val pending = store.get("pkg_pending_report", serializer) as List<ReportInfo>?
                val emptyList = emptyList<ReportInfo>()
                // Missing stored lists are replaced by an empty list, so the pending and last
                // reports passed on are never null.
                val pendingReport = pending ?: emptyList
                @Suppress("UNCHECKED_CAST")
                val last = store.get("pkg_last_report", ParcelDecoder.listSerializer(ReportInfo.serializer())) as List<ReportInfo>?
                val lastReport = last ?: emptyList
                val screenApps = reporter.parseAppList(packages)
                // The stored reports are read and the app list is parsed on the calling thread;
                // didInited runs later, as a task on the main scope.
                AppGlobals.getMainScope().post(
                    Arg3Task(
                        FunctionRefAdapter(
                            3,
                            reporter,
                            PackageReporter::class.java,
                            "didInited",
                            "didInited(Ljava/util/List;Ljava/util/List;Ljava/util/List;)V",
                            0,
                            10
                        ),
                        screenApps,
                        pendingReport,
                        lastReport
                    )
                )
                Unit
            }
            13 -> {
                val state = p1 as ScreenFetchState
                (this.receiver as ScreenManager).updateState(state)
                Unit
            }
            14, 15 -> {
                // p1 may be any Number and is truncated with toInt.
                val rotation = (p1 as Number).toInt()
                NormalRotator.scheduleRotationCheck(this.receiver as NormalRotator, rotation)
                Unit
            }
            16 -> {
                val result = p1 as ScreenResult
                (this.receiver as ScreenManager).applyBindSwitch2(result)
                Unit
            }
            17 -> {
                val initResult = p1 as ScreenInitResult
                val manager = this.receiver as ScreenManager
                // A null configInfo skips the config step, but the screen part below still runs.
                // Otherwise the config is stored and sent to each config listener, and only then
                // do updateDefaultResources and applyHdmiUsbControl run.
                val configInfo = initResult.configInfo
                if (configInfo != null) {
                    manager.configInfo = configInfo
                    val configIterator = ListenerIterator(manager.configListeners)
                    while (configIterator.hasNext()) {
                        (configIterator.next() as ConfigDispatcher).dispatch(configInfo)
                    }
                    manager.updateDefaultResources()
                    manager.applyHdmiUsbControl()
                }
                val screenInfo = initResult.screenInfo
                if (screenInfo != null) {
                    val screenListeners = manager.screenListeners
                    // A token that differs takes this path and returns early, skipping everything
                    // after it, including the follow-up checks and the bind listener registration
                    // at the end of this kind.
                    if (screenInfo.envToken != manager.mEnvToken) {
                        val text = "ScreenManager~ didInited, env changed: " + screenInfo.envToken +
                                " -> " + manager.mEnvToken
                        if (ParcelDecoder.hasLogger()) {
                            ParcelDecoder.logInfo("screen", null, text, null)
                        }
                        // The part before the first '-' identifies the environment
                        if (screenInfo.envToken.split("-")[0] != manager.mEnvToken.split("-")[0]) {
                            manager.kvStore.remove("screen_string", "screen_info")
                            manager.screenInfo = ScreenInfo.EMPTY
                            manager.screenString = "{\"data\":[{}]}"
                            manager.screenJson = "{\"data\":[{}]}"
                            manager.updateState(ScreenFetchState("registering"))
                            // Listeners receive the same placeholder JSON that is stored in
                            // screenString and screenJson.
                            val resetIterator = ListenerIterator(screenListeners)
                            while (resetIterator.hasNext()) {
                                (resetIterator.next() as ScreenEventListener).onScreenChanged(
                                    ScreenInfo.EMPTY,
                                    "{\"data\":[{}]}"
                                )
                            }
                            manager.openUnbindUi2()
                        }
                        // Whether or not the cache was cleared, a new screen request starts and
                        // its job is kept in pendingJob, with the result delivered through
                        // ScreenResultCallback.
                        manager.pendingJob = ScreenAction(manager, 0).runRequest(ScreenResultCallback(manager, 0))
                        return Unit
                    }
                    // json must be non-null whenever screenInfo is; the raw text goes to
                    // screenString and the sanitized form to screenJson.
                    val json = initResult.json!!
                    manager.screenString = json
                    manager.screenJson = ScreenManager.sanitizeConfigJson(json)
                    manager.screenInfo = screenInfo
                    val lanIp = initResult.lanIp
                    // A missing LAN IP or network type is stored as an empty string, never null.
                    manager.lanIp = lanIp ?: ""
                    val netType = initResult.netType
                    manager.netType = netType ?: ""
                    val rotation = initResult.rotation
                    manager.rotationRaw = rotation
                    val rotationStrategy = manager.rotationStrategy
                    if (rotationStrategy is NormalRotator) {
                        // Only a NormalRotator gets the rotation cached, and only when it differs;
                        // other strategies see only rotationRaw.
                        if (rotationStrategy.supportRotateCache != rotation) {
                            rotationStrategy.supportRotateCache = rotation
                        }
                    }
                    val text = "ScreenManager~ didInited: $screenInfo"
                    if (ParcelDecoder.hasLogger()) {
                        ParcelDecoder.logWarning("screen", null, text, null)
                    }
                    // Listeners get the raw json rather than the sanitized screenJson.
                    val screenIterator = ListenerIterator(screenListeners)
                    while (screenIterator.hasNext()) {
                        (screenIterator.next() as ScreenEventListener).onScreenChanged(screenInfo, json)
                    }
                    // The state becomes "ok" only after each listener has been told, and initImpl2
                    // runs after that.
                    manager.updateState(ScreenFetchState("ok"))
                    manager.initImpl2()
                } else {
                    manager.screenInfo = ScreenInfo.EMPTY
                    manager.screenString = "{\"data\":[{}]}"
                    manager.screenJson = "{\"data\":[{}]}"
                    manager.updateState(ScreenFetchState("registering"))
                    manager.openUnbindUi2()
                }
                // These checks run both for a matching environment and for a missing screenInfo;
                // needConfigInfo is set before checkConfigInfo is called.
                manager.requestScreenInfo("init-check")
                manager.needConfigInfo = true
                manager.checkConfigInfo("init-check")
                // checkLanip is posted to the API scope rather than called here, so it runs later
                // as its own task.
                AppGlobals.getApiScope().post(
                    FunctionTask(
                        FunctionTaskItem(
                            0,
                            manager,
                            ScreenManager::class.java,
                            "checkLanip",
                            "checkLanip()V",
                            0,
                            0
                        )
                    )
                )
                BindNotifier.getInstance().register(manager.bindListener)
                Unit
            }
            18 -> {
                val label = p1 as String
                val install = this.receiver as PendingInstall
                install.label = label
                val task = install.task
                // The label is stored even when there is no task; the task starts only if it
                // exists and its label equals the new one.
                if (task != null && task.label == label) {
                    task.start()
                }
                Unit
            }
            19 -> {
                val reason = p1 as String
                this.receiver as ScreenManager
                val msg = "triggerScreenChanged: $reason"
                if (ParcelDecoder.hasLogger()) {
                    ParcelDecoder.logWarning("ScreenManager", null, msg, null)
                }
                // Only the exact reason "apiRetryNow" posts ServiceFactory(3) to the main scope;
                // any other reason is passed to the dispatch config store's notifyChanged with
                // false.
                if (reason == "apiRetryNow") {
                    EngineBase.engineHolder
                    AppGlobals.getMainScope().post(FunctionTask(ServiceFactory(3)))
                } else {
                    DispatchConfigStore.lazyInstance
                    val store = DispatchUtils.getConfigStore()
                    store.notifyChanged(reason, false)
                }
                Unit
            }
            20 -> {
                val rotation = (p1 as Number).toInt()
                (this.receiver as Tx3288Rotation).checkOrientation(rotation)
                Unit
            }
            21 -> {
                val pairDevice = p1 as PairDevice?
                (this.receiver as PairCmd).finishPair2(pairDevice)
                Unit
            }
            else -> {
                // p1 must be a LogSender; the receiver is only type-checked as RebootCmd and is
                // not otherwise used.
                val sender = p1 as LogSender
                this.receiver as RebootCmd
                val controller = ActionBuilder.rebooter
                if (controller != null) {
                    // Reboot is attempted only when a rebooter exists.
                    controller.onMessage("from-im")
                }
                sender.info("Reboot failed!")
                Unit
            }
        }
    }

    /**
     * Builds the kind 13 reference, so invoking it passes a ScreenFetchState to the manager's
     * updateState.
     */
    constructor(h: ScreenManager) : this(
        1,
        h,
        ScreenManager::class.java,
        "fetchStateChanged",
        "fetchStateChanged(Lcom/dorsazo/data/ScreenFetchState;)V",
        0,
        13
    )
}
