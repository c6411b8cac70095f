package monitor

import android.content.ContentResolver
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.binding.ParcelDecoder
import app.bridge.TaskRunner
import app.console.PictureControl
import app.core.BoundDispatcher
import app.im.ServiceFactory
import app.ipc.SystemEventReceiver
import app.job.FunctionTask
import app.observer.SettingsChangeObserver
import app.runtime.AppGlobals
import app.runtime.BaseModule
import app.screen2.ScreenEventDispatcher
import app.screen3.ScreenManager
import dorsazo.client.KeyValueStore
import kotlinx.serialization.builtins.ListSerializer
import app.range.TimeRules
import java.util.Calendar
import java.util.TimeZone

/**
 * The brightness schedule the cloud sets for a screen (deploy_info.brightness_policy in the screen
 * text): within [limitStart, limitEnd) (or always, when both are 0) each every-day period gives its
 * brightness and the rest of the day the fixed one. The backlight goes through PictureControl (or the
 * backlight setting); every change is kept in a short history, and a change made by another app is
 * remembered and comes back when no config applies.
 */
class BrightnessManager : BaseModule() {
    @JvmField
    val store: KeyValueStore = KeyValueStore.get()
    @JvmField
    val contentResolver: ContentResolver = AppGlobals.getAppContext().contentResolver
    @JvmField
    val pictureControl: Lazy<PictureControl> = lazy(ServiceFactory(4)) as Lazy<PictureControl>
    @JvmField
    val history = ArrayList<BrightnessRecord>()
    @JvmField
    var config: BrightnessConfig = BrightnessConfig.DEFAULT
    /** The last brightness another app set (setting_screen_backlight), restored when no config applies. */
    @JvmField
    var lastRecord: BrightnessRecord? = null
    @JvmField
    var nextCheckTime = Long.MAX_VALUE
    /** The brightness the config asks for now, -1 when none. */
    @JvmField
    var currentConfig = -1
    @JvmField
    val timeChangeReceiver = SystemEventReceiver(6, this)
    @JvmField
    val screenListener = ScreenEventDispatcher(4, this)
    @JvmField
    val backlightObserver = SettingsChangeObserver(this, Handler(Looper.getMainLooper()))
    /** Told on every minute tick by the event bus (FunctionRefAdapter kind 8 registers it). */
    @JvmField
    val tickListener = Runnable { refreshBrightness() }
    private val brightness = BrightnessProperty(this)
    private val listeners = ArrayList<Runnable>()
    private var checkTask: FunctionTask? = null

    val serverConfig: BrightnessConfig get() = config
    val otherConfig: BrightnessRecord? get() = lastRecord

    override fun init() {
        AppGlobals.getDbScope().post(TaskRunner(23, this))
    }

    /** Loaded state in: history, config and the other app's last change (TaskRunner 23). */
    fun didInit(config: BrightnessConfig, hist: List<BrightnessRecord>, last: BrightnessRecord?) {
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logInfo("BrightnessManager", null, "inited with ${hist.size} history, configs: $config", null)
        }
        history.addAll(hist)
        this.config = config
        lastRecord = last
        restartTimer()
        updateBrightness()
        val filter = IntentFilter()
        filter.addAction("android.intent.action.TIME_SET")
        filter.addAction("android.intent.action.TIMEZONE_CHANGED")
        AppGlobals.getAppContext().registerReceiver(timeChangeReceiver, filter)
        contentResolver.registerContentObserver(
            android.provider.Settings.System.getUriFor("setting_screen_backlight"), true, backlightObserver
        )
        ScreenManager.instance.addScreenListener(screenListener)
        markInited()
        refresh()
    }

    fun addListener(l: Runnable) {
        listeners.add(l)
    }

    fun notifyListeners() {
        store.put("brightness_config", store.codecFor(BrightnessConfig.serializer()), config)
        for (l in ArrayList(listeners)) l.run()
        refreshBrightness()
    }

    /** Reads the brightness policy out of the current screen text (BoundDispatcher kind 15). */
    fun refresh() {
        val json = ScreenManager.instance.screenString ?: return
        AppGlobals.getWorkerLoop().post(FunctionTask {
            val info = try {
                BoundDispatcher(1, this, BrightnessManager::class.java, "parseBrightness", "parseBrightness(Ljava/lang/String;)Lmonitor/BrightnessConfig;", 0, 15).invoke(json) as BrightnessConfig?
            } catch (e: Throwable) {
                if (ParcelDecoder.hasLogger()) ParcelDecoder.logVerbose("BrightnessManager", e, "didGotBright, error", null)
                null
            }
            if (info != null) AppGlobals.getMainScope().post(FunctionTask { didGotBright(info) })
        })
    }

    private fun didGotBright(info: BrightnessConfig) {
        if (info == config) return
        if (ParcelDecoder.hasLogger()) ParcelDecoder.logWarning("BrightnessManager", null, "didGotBright, config=$info", null)
        config = info
        notifyListeners()
    }

    /** Time changed: recompute now. */
    fun refreshBrightness() {
        restartTimer()
        updateBrightness()
    }

    fun checkHealth() {
        refreshBrightness()
    }

    /** Milliseconds since midnight of [time] in [zone] (the device's own unless told). */
    private fun timeOfDay(time: Long, zone: TimeZone = TimeZone.getDefault()): Long {
        val cal = Calendar.getInstance(zone)
        cal.timeInMillis = time
        return ((cal.get(Calendar.HOUR_OF_DAY) * 60L + cal.get(Calendar.MINUTE)) * 60L + cal.get(Calendar.SECOND)) * 1000L
    }

    /** A period's bound (Shanghai wall-clock fields on 1970-01-01, as parsed) as that time of day on the device. */
    private fun boundOfDay(bound: Long): Long = timeOfDay(bound, TimeRules.ShanghaiZone)

    /** The brightness the config asks for at [now], or -1. */
    fun brightnessAt(now: Long): Int {
        val c = config
        if (c == BrightnessConfig.DEFAULT) return -1
        val inWindow = (c.limitStart == 0L && c.limitEnd == 0L) || (now >= c.limitStart && now < c.limitEnd)
        if (!inWindow) return -1
        val t = timeOfDay(now)
        for (p in c.configs) {
            val from = boundOfDay(p.limitStart)
            val to = boundOfDay(p.limitEnd)
            val hit = if (from <= to) t in from until to else (t >= from || t < to)
            if (hit) return p.fixed
        }
        return if (c.fixed > 0) c.fixed else -1
    }

    fun updateBrightness() {
        val now = System.currentTimeMillis()
        val target = brightnessAt(now)
        currentConfig = target
        val value = if (target > 0) target else lastRecord?.bright ?: return
        val reason = if (target > 0) "config" else "other-app"
        applyBright(value, reason)
    }

    private fun applyBright(value: Int, reason: String) {
        val pc = pictureControl.value
        if (brightness.get(pc) == value) return
        brightness.set(pc, value)
        history.add(BrightnessRecord(System.currentTimeMillis(), value, reason))
        while (history.size > MAX_HISTORY) history.removeAt(0)
        store.put("brightness_history", store.codecFor(ListSerializer(BrightnessRecord.serializer())), history)
    }

    /** Schedules the next check at the next period edge (or at the end of the window). */
    fun restartTimer() {
        checkTask?.cancel()
        checkTask = null
        val now = System.currentTimeMillis()
        val c = config
        var next = Long.MAX_VALUE
        if (c != BrightnessConfig.DEFAULT) {
            if (c.limitStart > now) next = c.limitStart
            else if (c.limitEnd > now) next = c.limitEnd
            val t = timeOfDay(now)
            for (p in c.configs) {
                for (edge in longArrayOf(boundOfDay(p.limitStart), boundOfDay(p.limitEnd))) {
                    val delta = if (edge > t) edge - t else edge + DAY - t
                    if (now + delta < next) next = now + delta
                }
            }
        }
        nextCheckTime = next
        if (next != Long.MAX_VALUE) {
            val task = FunctionTask {
                checkTask = null
                refreshBrightness()
            }
            AppGlobals.getMainScope().postDelayed(task, next - now)
            checkTask = task
        }
    }

    /** The console's "bright set": applies until the next config edge. */
    fun setBright(value: Int, reason: String) {
        AppGlobals.getMainScope().post(FunctionTask { applyBright(value, "console-$reason") })
    }

    /** The console's "bright reset": back to what the config (or the other app) asks for. */
    fun resetBright() {
        AppGlobals.getMainScope().post(FunctionTask { updateBrightness() })
    }

    /** The old stored form of a schedule entry (see TimedConfigSerializer). */
    data class TimedConfig(val start: Long = 0, val end: Long = 0, val brightness: Int = 0)

    companion object {
        const val DAY = 24 * 60 * 60 * 1000L
        const val MAX_HISTORY = 50

        @JvmField
        val MODELS: Set<String> = setOf("Dorsazo_T963", "Dorsazo_T982")

        @JvmField
        val supportedModels: Set<String> = MODELS

        /** Backlight through setting_screen_backlight rather than the picture API. */
        @JvmField
        var useSettingBacklight = false

        @Suppress("UNCHECKED_CAST")
        val instanceLazy: Lazy<BrightnessManager> = lazy(ServiceFactory(3)) as Lazy<BrightnessManager>

        @JvmStatic
        val instance: BrightnessManager get() = instanceLazy.value
    }
}
