/*
 * Keeps the device's network time and time zone and pushes them to the system: applyNtpTime and
 * applyTimeZone use a mock value when one is set, else lastSyncInfo or defaultZone. Mock values
 * come from the ntp shell command and stay until resetMockTime or restMockZone clears them, each
 * rescheduling itself until an hour of uptime has passed. init loads the stored zone and registers
 * the command; start wires listeners, a TIME_SET/TIMEZONE_CHANGED receiver and the first sync and
 * lookup. After a time or zone change a 5 s follow-up task is posted, and describe renders all of
 * this for the shell.
 */
package app.netcore2

import app.downloader.tasks.TaskInvoker
import android.content.IntentFilter
import android.os.ConditionVariable
import android.os.Parcel
import android.os.RemoteException
import android.os.SystemClock
import android.os.SystemProperties
import adb.AlarmManagerHolder
import adb.ValbeRenClient
import app.bridge.EventRelay
import app.binding.BoundFunction
import app.binding.ParcelDecoder
import app.callback.PolicyTask
import app.lang.LazyValue
import app.core.NetworkEventHandler
import app.core.StabilizeTask
import app.downloader.tasks.RetryPolicy
import app.im.ServiceFactory
import app.ipc.SystemEventReceiver
import app.job.FunctionTask
import app.job.MessageLoop
import app.network2.NetworkHelper as LinkResolver
import app.media.TimeParser
import app.net2.NetDeviceHelper
import app.network2.LinkInfo
import app.network2.NetworkHelper
import app.pkg2.Broadcaster
import ashy.earl.common.util.ListenerList
import sorting.ActionBuilder
import app.runtime.AppGlobals
import app.runtime.BaseModule
import app.shell.LogSender
import app.shell.ShellDomain
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.data.TimezoneInfo
import com.dorsazo.data.ZoneInfo
import com.dorsazo.server.report.ReportManager
import dorsazo.client.KeyValueStore
import ipc.ModuleInterface
import ipc.ModuleProxyBase
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.max

class NtpManager : BaseModule() {
    val ready = ConditionVariable(false)

    /**
     * The sync job runs on this loop; startNtpSync passes it to runRequest.
     */
    val handler = MessageLoop.create("ntp")

    val queue: ListenerList<Any?> = ListenerList()
    val timeSource: Broadcaster

    val store: KeyValueStore

    /**
     * While non-null, startNtpSync returns without starting another job.
     */
    var syncJob: PolicyTask? = null
    var lastSyncInfo: TimeSyncInfo? = null
    /**
     * Pending sync timer; startNtpSync cancels it before starting a job.
     */
    var syncTimer: FunctionTask? = null
    /**
     * While non-null, startZoneLookup starts no new lookup.
     */
    var locationJob: PolicyTask? = null

    /**
     * Starts as TimezoneInfo.EMPTY; didInit replaces it with the stored zone, and the --sync
     * command swaps in a copy before a lookup.
     */
    var defaultZone: TimezoneInfo
    /**
     * The mock fields override lastSyncInfo and defaultZone while set; each reset field holds the
     * pending one-hour task so it can be cancelled.
     */
    var mockTimeInfo: TimeSyncInfo? = null
    var mockTimeReset: FunctionTask? = null
    var mockZoneInfo: TimezoneInfo? = null
    var mockZoneReset: FunctionTask? = null

    val networkListener: EventRelay
    val syncCallback: NetworkEventHandler
    /**
     * Hold the 5 s follow-up tasks posted after the time or zone is set; each callback nulls its
     * own field.
     */
    var timeChangeTimer: FunctionTask? = null
    var timeZoneChangeTimer: FunctionTask? = null

    /**
     * Set to the sender of an ntp --sync command.
     */
    var runContext: LogSender? = null

    val timeChangeReceiver: SystemEventReceiver

    val backoff: RetryPolicy
    init {
        timeSource = Broadcaster.getInstance()
        store = ActionBuilder.createStore()
        defaultZone = TimezoneInfo.EMPTY
        networkListener = EventRelay(4, this)
        syncCallback = NetworkEventHandler(this, 5)
        timeChangeReceiver = SystemEventReceiver(10, this)
        backoff = RetryPolicy(1)
    }

    fun startZoneLookup() {
        // Needs a connected time source and no lookup already held; otherwise the call does
        // nothing.
        if (timeSource.isConnected() && locationJob == null) {
            val info = LinkResolver.getLinkInfo(AppGlobals.getAppContext())
            // Identity check against the EMPTY sentinel: with no link there is no key to look up
            // by.
            if (info !== LinkInfo.EMPTY) {
                // The key joins network type, name and IP with underscores, so a different network
                // gives a different key.
                val key =
                    (info.networkType + "_" + info.name
                            + "_" + info.ip)
                // The current defaultZone goes to the fetcher along with the key.
                val env = TimeZoneFetcher(key, defaultZone)
                locationJob = env.runRequest(NtpResultHandler(this, 0))
            }
        }
    }

    override fun init() {
        if (ParcelDecoder.isLogEnabled()) {
            ParcelDecoder.info("ntp", null, "NtpManager~ init...", null)
        }
        // The zone stored under ntp_time_zone_info loads asynchronously and is delivered to
        // didInit; nothing is applied here.
        store.load(
            "ntp_time_zone_info",
            store.adapter(TimezoneInfo.serializer()),
            BoundFunction(
                this::didInit,
                null,
                null
            )
        )
        val domain: ShellDomain =
            ShellDomain.getOrCreateDomain("earl")
        // These help lines go to NtpCommand as its request code array.
        val description = arrayOf<String>(
            "ntp [-mock 20:00 OR 2011-11-11/20:00] [-mockZone Asia/Shanghai] [--sync] [sync]",
            "sync [server]: sync with server but not apply to system",
            " server: http://xxx or ntp://xxx",
            "-mock: set mock time, will auto reset after 1 hour",
            "-mockZone: set mock timezone, will auto reset after 1 hour",
            "--sync: sync time & time zone now"
        )
        domain.registerHandler(NtpCommand(this, description))
    }

    /** The stored zone info (from init) becomes the default zone when there is one, and is applied. */
    fun didInit(info: TimezoneInfo?, error: Throwable?) {
        if (info != null) {
            defaultZone = info
            applyTimeZone()
        }
    }

    /** No TIME_SET broadcast 5 s after the time was set: send one (TaskInvoker kind 24). */
    fun timeChangeNotFired() {
        // Cleared first, marking that no follow-up is pending any more.
        timeChangeTimer = null
        TaskInvoker(0, this, NtpManager::class.java, "timeChangeNotFired", "timeChangeNotFired()V", 0, 24).invoke()
    }

    /** No TIMEZONE_CHANGED broadcast 5 s after the zone was set: send one (TaskInvoker kind 25). */
    fun timeZoneChangeNotFired() {
        timeZoneChangeTimer = null
        TaskInvoker(0, this, NtpManager::class.java, "timeZoneChangeNotFired", "timeZoneChangeNotFired()V", 0, 25).invoke()
    }

    override fun start() {
        // A second call returns early once markInited at the end has run.
        if (isInited) {
            return
        }
        // Order: network listener, first sync, receiver for TIME_SET and TIMEZONE_CHANGED, zone
        // lookup, then the time source listener; markInited comes last.
        ValbeRenClient.getInstance().addListener(networkListener)
        startNtpSync()
        val filter = IntentFilter()
        filter.addAction("android.intent.action.TIME_SET")
        filter.addAction("android.intent.action.TIMEZONE_CHANGED")
        AppGlobals.getAppContext().registerReceiver(timeChangeReceiver, filter)
        startZoneLookup()
        timeSource.addListener(syncCallback)
        markInited()
    }

    fun applyNtpTime() {
        // Mock time wins over the synced time; with neither there is nothing to apply.
        var info = mockTimeInfo
        if (info == null) {
            info = lastSyncInfo
            if (info == null) {
                return
            }
        }
        val ntpTime = info.now()
        // Tolerance is the accuracy but at least 500 ms: accuracy 120 with drift 800 ms sets the
        // clock, accuracy 2000 with drift 1500 ms does not.
        val timeAccuracy = max(500L, info.accuracy)
        val nowTime = System.currentTimeMillis()
        if (abs(nowTime - ntpTime) >= timeAccuracy) {
            // When persist.sys.disable_server_ntp is true the change is only logged as a warning
            // and the clock is left alone.
            val disabled =
                SystemProperties.getBoolean("persist.sys.disable_server_ntp", false)
            var msg = "NtpManager~ set time to " + info.toDebugLog()
            if (!disabled) {
                if (ParcelDecoder.isLogEnabled()) {
                    ParcelDecoder.info("ntp", null, msg, null)
                }
                // now() is read again here rather than reusing ntpTime.
                AlarmManagerHolder.getInstance().scheduleAlarm(info.now())
            } else {
                msg = msg + " disable by system prop"
                if (ParcelDecoder.isLogEnabled()) {
                    ParcelDecoder.warn("ntp", null, msg, null)
                }
            }
            // The follow-up timer is posted in both branches, also when the property blocked the
            // change.
            val loop = AppGlobals.getMainScope()
            val fnTask = FunctionTask(this::timeChangeNotFired)
            loop.postDelayed(
                fnTask,
                5000L
            )
            timeChangeTimer = fnTask
            return
        }
        val msg = "NtpManager~ no need set time: " + info.toDebugLog()
        if (ParcelDecoder.isLogEnabled()) {
            ParcelDecoder.debug("ntp", msg)
        }
    }

    fun applyTimeZone() {
        // Mock zone wins over defaultZone; an empty list means nothing to apply.
        var zone = mockZoneInfo
        if (zone == null) {
            zone = defaultZone
        }
        if (zone.zoneInfos.isEmpty()) {
            return
        }
        // Only the first zone entry is used, and only when it differs from the current
        // persist.sys.timezone value.
        val currTimeZone = SystemProperties.get("persist.sys.timezone")
        val itx = zone.zoneInfos.iterator()
        if (itx.hasNext()) {
            val si = itx.next()
            if (currTimeZone != si.timezone) {
                var msg = "NtpManager~ set timezone to " + si.timezone + " from " + si
                // When persist.sys.customtz is true the change is skipped and only logged.
                val disabled = SystemProperties.getBoolean(
                    "persist.sys.customtz",
                    false
                )
                if (!disabled) {
                    if (ParcelDecoder.isLogEnabled()) {
                        ParcelDecoder.info("ntp", null, msg, null)
                    }
                    val holder = AlarmManagerHolder.getInstance()
                    val timezone = si.timezone
                    // The alarm holder's service, when present, is called over Binder; without it
                    // only the calendar below is updated.
                    val module = holder.service as ModuleInterface?
                    if (module != null) {
                        // Ask the shell's alarm module to switch the system time zone
                        try {
                            val proxy = module as ModuleProxyBase
                            val data = Parcel.obtain()
                            val reply = Parcel.obtain()
                            try {
                                // Call 2 on the named interface carries the zone ID; readException
                                // rethrows a remote failure, and a RemoteException is dropped by
                                // the catch.
                                data.writeInterfaceToken("ashy.earl.valberen.module.IAlarmManagerModule")
                                data.writeString(timezone)
                                proxy.remote.transact(2, data, reply, 0)
                                reply.readException()
                                reply.readInt()
                            } finally {
                                // Both parcels go back to the pool whatever the transact did.
                                reply.recycle()
                                data.recycle()
                            }
                        } catch (e: RemoteException) {
                        }
                    }
                    // NetworkHelper.calendar is shared, so its zone is changed under
                    // NetworkHelper's lock.
                    synchronized(NetworkHelper) {
                        NetworkHelper.calendar.setTimeZone(TimeZone.getTimeZone(si.timezone))
                    }
                    // Here the follow-up timer is only posted when the change was attempted,
                    // unlike in applyNtpTime.
                    val loop = AppGlobals.getMainScope()
                    val fnTask = FunctionTask(this::timeZoneChangeNotFired)
                    loop.postDelayed(
                        fnTask,
                        5000L
                    )
                    timeZoneChangeTimer = fnTask
                } else {
                    msg = "NtpManager~ disable[prop] set timezone to " + si.timezone + " from " + si
                    if (ParcelDecoder.isLogEnabled()) {
                        ParcelDecoder.info("ntp", null, msg, null)
                    }
                }
            }
        }
    }

    fun startNtpSync() {
        // At most one sync job: a call while one is held is ignored.
        if (syncJob != null) {
            return
        }
        // A pending sync timer is cancelled since the job starts now.
        syncTimer?.cancel()
        syncTimer = null
        val action = SyncTimeAction("sync-time")
        // Runs on the ntp loop with the shared backoff policy; results go to an NtpResultHandler.
        syncJob = action.runRequest(NtpResultHandler(this, 1), handler, backoff)
    }

    /**
     * Builds the shell status: mock time and mock zone banners when set, then the synced time or a
     * not-synced note, then the zone lookup data.
     */
    fun describe(): String {
        val si = lastSyncInfo
        val sb = StringBuilder()
        val mockTime = mockTimeInfo
        if (mockTime != null) {
            sb.append("\n\n")
            sb.append("===========================\n")
            sb.append("== Current is mock time! ==\n")
            sb.append("===========================\n")
            sb.append("Mock time:")
            sb.append(TimeParser.formatDateTime(mockTime.now()))
            // Time left until the hour is up: 20 minutes after the mock was set this gives 40
            // minutes.
            val rest =
                (60 * 60 * 1000) - (SystemClock.uptimeMillis() - mockTime.syncUptime)
            sb.append("\n")
            sb.append("Will reset after: ")
            sb.append(TimeParser.formatDuration(rest))
            sb.append("\n\n")
        }
        val mockZone = mockZoneInfo
        if (mockZone != null) {
            sb.append("\n\n")
            sb.append("===========================\n")
            sb.append("== Current is mock zone! ==\n")
            sb.append("===========================\n")
            sb.append("Mock zone:")
            // A mock zone set by the command has exactly one entry, so index 0 exists there.
            sb.append(mockZone.zoneInfos[0].timezone)
            val rest =
                (60 * 60 * 1000) - (SystemClock.uptimeMillis() - mockZone.syncUptime)
            sb.append("\n")
            sb.append("Will reset after: ")
            sb.append(TimeParser.formatDuration(rest))
            sb.append("\n\n")
        }
        val now = System.currentTimeMillis()
        val systemTime = NetworkHelper.formatTime(now)
        if (si == null) {
            sb.append("\n")
            sb.append("---ntp not sync---\n")
            sb.append("SystemTime: ")
            sb.append(systemTime)
            sb.append("\n")
        } else {
            val tz = Calendar.getInstance().timeZone
            sb.append("\n")
            sb.append("---ntp info(Synced ")
                .append(ReportManager.timeToString(si.syncUptime))
                .append(")---\n")
                .append("SystemTime: ")
                .append(systemTime).append(
                    "\n"
                )
            sb.append("Time: ")
            sb.append(NetworkHelper.formatTime(si.now()))
            sb.append(" ")
            sb.append(tz.id)
                .append('|')
                .append(tz.displayName)
                .append('|')
            // Offsets are split with raw = 3,600,000 ms per hour: +19,800,000 gives 5 h and
            // 1,800,000 / 60,000 = 30 min, printed UTC+05:30; a negative offset uses its absolute
            // value and a minus sign.
            val rawOffset = tz.rawOffset
            val raw = 60000 * 60.toLong()
            val rawOffset2 = abs(rawOffset)
            val hour = rawOffset2.toLong() / raw
            val min = rawOffset2.toLong() % raw / 60000
            if (rawOffset >= 0) {
                sb.append(
                    String.format(
                        Locale.CHINA,
                        "UTC+%02d:%02d",
                        hour,
                        min
                    )
                )
            } else {
                sb.append(
                    String.format(
                        Locale.CHINA,
                        "UTC-%02d:%02d",
                        hour,
                        min
                    )
                )
            }
            sb.append('|')
            // DST savings use the same split, so 3,600,000 prints DST+01:00.
            val dst = tz.dstSavings
            val dst2 = abs(dst).toLong()
            val hour2 = dst2 / raw
            val min2 = dst2 % raw / 60000
            if (dst >= 0) {
                sb.append(
                    String.format(
                        Locale.CHINA,
                        "DST+%02d:%02d",
                        hour2,
                        min2
                    )
                )
            } else {
                sb.append(
                    String.format(
                        Locale.CHINA,
                        "DST-%02d:%02d",
                        hour2,
                        min2
                    )
                )
            }
            sb.append("\n")
            sb.append("Accuracy: ")
                .append(si.accuracy).append(
                    " ms, diff: "
                )
            sb.append(si.diff()).append("ms")
            sb.append("\n")
            sb.append("Source: ")
            sb.append(si.source)
            sb.append("\n")
        }
        // The zone section always prints, from defaultZone even while a mock zone is active.
        val ti = defaultZone
        sb.append("---time zone---\n")
        sb.append("Network: ")
        sb.append(ti.networkToken)
        sb.append("\n")
        sb.append("PublicIp: ")
        sb.append(ti.publicToken)
        val inf = ti.zoneInfos
        for (i in inf) {
            sb.append("\n")
            sb.append(i.source)
            sb.append("=> ")
            sb.append(i.location)
            sb.append(", ")
            sb.append(i.timezone)
            sb.append(", ")
            sb.append(i.lat)
            sb.append(",")
            sb.append(i.lon)
        }
        return sb.toString()
    }

    fun resetMockTime(justDoIt: Boolean = false) {
        // Any pending reset is dropped first so this call decides the next schedule.
        mockTimeReset?.cancel()
        mockTimeReset = null
        val info = mockTimeInfo
        if (info == null) {
            return
        }
        val nowUptime = SystemClock.uptimeMillis()
        // Without justDoIt, less than an hour since the mock was set reposts this for the
        // remainder: at 50 minutes it runs again in 10.
        if (!justDoIt) {
            if (nowUptime - info.syncUptime < (60 * 60 * 1000).toLong()) {
                val rest =
                    (60 * 60 * 1000) - (nowUptime - info.syncUptime)
                val loop = AppGlobals.getMainScope()
                val fnTask = FunctionTask(
                    this::resetMockTime
                )
                loop.postDelayed(fnTask, rest)
                mockTimeReset = fnTask
                return
            }
        }
        // Clearing and reapplying returns the clock to lastSyncInfo; with no synced time
        // applyNtpTime returns and the clock keeps the mock value.
        mockTimeInfo = null
        applyNtpTime()
    }

    /**
     * Mirrors resetMockTime for the mock zone; after clearing, applyTimeZone falls back to
     * defaultZone.
     */
    fun restMockZone(justDoIt: Boolean = false) {
        mockZoneReset?.cancel()
        mockZoneReset = null
        val info = mockZoneInfo
        if (info == null) {
            return
        }
        val nowUptime = SystemClock.uptimeMillis()
        if (!justDoIt) {
            if (nowUptime - info.syncUptime < (60 * 60 * 1000).toLong()) {
                val rest =
                    (60 * 60 * 1000) - (nowUptime - info.syncUptime)
                val loop = AppGlobals.getMainScope()
                val fnTask = FunctionTask(
                    this::restMockZone
                )
                loop.postDelayed(fnTask, rest)
                mockZoneReset = fnTask
                return
            }
        }
        mockZoneInfo = null
        applyTimeZone()
    }

    companion object {
        val instanceLazy = LazyValue(ServiceFactory(23))

        @JvmStatic
        fun getInstance(): NtpManager = instanceLazy.value as NtpManager

        /**
         * The device clock is checked first, then the active reference time; an implausible
         * reference is ignored.
         */
        fun checkTimeChanged(module: NtpManager) {
            resetWrongClock()
            var info = module.mockTimeInfo
            if (info == null) {
                info = module.lastSyncInfo ?: return
            }
            val ntpTime = info.now()
            if (!NetDeviceHelper.isPlausibleTime(ntpTime)) {
                val msg = "NtpManager~ timechanged wrong time($ntpTime), ignored"
                if (ParcelDecoder.isLogEnabled()) {
                    ParcelDecoder.warn("ntp", null, msg, null)
                }
                return
            }
            val now = System.currentTimeMillis()
            // Drift of 3000 ms or more reapplies, and applyNtpTime then uses its own tolerance.
            if (abs(now - ntpTime) >= 3000L) {
                module.applyNtpTime()
            }
        }

        fun resetWrongClock() {
            val now = System.currentTimeMillis()
            // An implausible device clock queues a StabilizeTask to run once the client is
            // connected.
            if (!NetDeviceHelper.isPlausibleTime(now)) {
                if (ParcelDecoder.isLogEnabled()) {
                    ParcelDecoder.info("ntp", null, "NtpManager~ time is wrong, reset to 0", null)
                }
                ValbeRenClient.runWhenConnected(StabilizeTask(4))
            }
        }
    }
}
