/*
 * Handles the ntp shell command: with no parameters it prints the manager's status, --sync
 * restarts network time and zone lookup, "sync [server]" runs one sync as a shell action, and
 * -mock/-mockZone install one-hour overrides. Parsed values go into NtpManager fields, and the
 * clock or zone change is posted to the main scope rather than done inline. Each override arms a
 * reset task whose handle is kept on the manager, so repeating an option cancels the earlier timer
 * before arming a new one.
 */
package app.netcore2

import android.os.SystemClock
import app.binding.BoundFunction
import app.job.FunctionTask
import app.media.TimeParser
import app.runtime.AppGlobals
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import app.shell.ShellDomain
import app.shell.ShellRegistry
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.data.TimezoneInfo
import com.dorsazo.data.ZoneInfo
import java.util.Calendar
import java.util.Locale

class NtpCommand(val manager: NtpManager, requestCode: Array<String>) :
    BaseCommand("ntp", "Ntp info & sync", requestCode, AppGlobals.mainLoop) {
    override fun handleCmd(
        logSender: LogSender,
        parser: ArgParser
    ) {
        val ctx = logSender

        val pa = parser.rawParams
        val manager = this.manager
        if (pa.isEmpty()) {
            ctx.info(manager.describe())
            return
        }
        // --sync is checked before positional words and options, so it wins over everything else
        // in the same command.
        if (parser.flags.contains("--sync")) {
            manager.startNtpSync()
            // The default zone becomes a copy built with two empty string arguments before the
            // lookup starts, because startZoneLookup hands defaultZone to the fetcher.
            manager.defaultZone = manager.defaultZone.copy("", "")
            manager.startZoneLookup()
            ctx.info("Start sync time & time zone...")
            manager.runContext = logSender
            return
        }
        val tokens = parser.positional
        if (tokens.isNotEmpty()) {
            val cm = tokens[0]
            if (cm == "sync") {
                // The server is optional; an empty value makes syncTime use netCore's default
                // order.
                val server = if (tokens.size > 1) tokens[1] else ""
                val task = SyncTimeRequest(server)
                val handler = ShellDomain.sharedLazy
                // A non-null result means the action could not start; it is reported and nothing
                // is posted.
                val loop = handler.tryStartAction(task)
                if (loop != null) {
                    ctx.error(loop)
                    return
                }
                // The bound syncTime runs on the shell domain's loop and removes the task in its
                // finally block, closing what tryStartAction opened.
                val msgloop = ShellRegistry.getLoop(handler)
                val fnTask = BoundFunction(this::syncTime, logSender, task)
                msgloop.post(fnTask)
                return
            }
            // Any other positional word only prints the help.
            postHelp(logSender)
            return
        }
        // Reached only without --sync and without positional words; -mock and -mockZone are
        // handled independently, so one command may set both.
        val mockTime = parser.getOption("-mock", "")
        if (mockTime.isNotEmpty()) {
            // Seeded from the last synced time when there is one, else the device clock, with
            // milliseconds zeroed, before the parsed fields are written in.
            val cal = Calendar.getInstance()
            val lastSyncInfo = manager.lastSyncInfo
            if (lastSyncInfo != null) {
                cal.setTimeInMillis(lastSyncInfo.now())
            }
            cal[Calendar.MILLISECOND] = 0
            // 16 characters is the dated form: for 2011-01-11/20:00, parseDate reads the string
            // and parseTime starts at index 11, where 20:00 begins.
            if (mockTime.length == 16) {
                if (!(TimeParser.parseDate(
                        mockTime,
                        cal
                    ) && TimeParser.parseTime(11, mockTime, cal))
                ) {
                    // A bad value also ends any active mock time at once rather than leaving it
                    // running.
                    ctx.error("time format must be:\n20:00\nOR\n2011-01-11/20:00\nTime will reset to real!!!")
                    manager.resetMockTime(true)
                } else {
                    // Stored as an offset from elapsedRealtime: a calendar value of 1,000,000,000
                    // ms read when elapsedRealtime is 40,000 gives 999,960,000.
                    val mockOffset = cal.getTimeInMillis() - SystemClock.elapsedRealtime()
                    manager.mockTimeInfo = TimeSyncInfo(
                        mockOffset,
                        0L,
                        "mock"
                    )
                    // applyNtpTime prefers mockTimeInfo, so posting it puts the mock value on the
                    // clock.
                    val loop = AppGlobals.getMainScope()
                    loop.post(
                        FunctionTask { manager.applyNtpTime() }
                    )
                    // Only one reset stays pending: the earlier one is cancelled, and the new one
                    // fires after 3,600,000 ms (one hour) and re-checks the elapsed time itself.
                    manager.mockTimeReset?.cancel()
                    val fnTask = FunctionTask(
                        manager::resetMockTime
                    )
                    loop.postDelayed(fnTask, (60 * 60 * 1000).toLong())
                    manager.mockTimeReset = fnTask
                    ctx.info(manager.describe())
                }
            } else if (mockTime.length == 5) {
                if (!TimeParser.parseTime(
                        0,
                        mockTime,
                        cal
                    )
                ) {
                    ctx.error("time format must be:\n20:00\nOR\n2011-01-11/20:00\nTime will reset to real!!!")
                    manager.resetMockTime(true)
                } else {
                    val mockOffset = cal.getTimeInMillis() - SystemClock.elapsedRealtime()
                    manager.mockTimeInfo = TimeSyncInfo(
                        mockOffset,
                        0L,
                        "mock"
                    )
                    val loop = AppGlobals.getMainScope()
                    loop.post(
                        FunctionTask { manager.applyNtpTime() }
                    )
                    manager.mockTimeReset?.cancel()
                    val fnTask = FunctionTask(
                        manager::resetMockTime
                    )
                    loop.postDelayed(fnTask, (60 * 60 * 1000).toLong())
                    manager.mockTimeReset = fnTask
                    ctx.info(manager.describe())
                }
            } else {
                ctx.error("time format must be:\n20:00\nOR\n2011-01-11/20:00\nTime will reset to real!!!")
                manager.resetMockTime(true)
            }
        }
        val mockZone = parser.getOption("-mockZone", "")
        if (!mockZone.isEmpty()) {
            // The uppercase copy is only for the prefix test; substring(3) works on the original
            // because UTC is three characters, so utc+8 passes too.
            val low = mockZone.uppercase(Locale.ROOT)
            var timezoneId: String? = null
            if (low.startsWith("UTC")) {
                val rawOffset = mockZone.substring(3)
                if (rawOffset.isEmpty()) {
                    // Plain UTC with no offset maps to GMT.
                    timezoneId = "GMT"
                } else run parse@{
                    // Accepts UTC+H, UTC-H and UTC+HH:MM forms
                    val modifier = when (rawOffset[0]) {
                        '+' -> "+"
                        '-' -> "-"
                        else -> return@parse
                    }
                    val offsetHour: Int
                    val offsetMinute: Int
                    val raw = rawOffset.substring(1)
                    if (raw.contains(":")) {
                        val parts = raw.split(":")
                        if (parts.size != 2) {
                            return@parse
                        }
                        offsetHour = parts[0].toIntOrNull() ?: return@parse
                        offsetMinute = parts[1].toIntOrNull() ?: return@parse
                    } else {
                        offsetHour = raw.toIntOrNull() ?: return@parse
                        offsetMinute = 0
                    }
                    // Hours 0 to 14 and minutes 0 to 59 are accepted and zero-padded: UTC+05:30
                    // gives GMT+05:30 and UTC-2 gives GMT-02:00, while UTC+15 or UTC+-5 leave
                    // timezoneId null.
                    if (offsetHour >= 0 && offsetHour <= 14 && offsetMinute >= 0 && offsetMinute <= 59) {
                        timezoneId = String.format(
                            Locale.US,
                            "GMT%s%02d:%02d",
                            modifier,
                            offsetHour,
                            offsetMinute
                        )
                    }
                }
            } else if (mockZone.contains("/")) {
                // A name containing a slash is taken as given without further checks.
                timezoneId = mockZone
            }
            // Any form that did not parse ends an active mock zone at once.
            if (timezoneId == null) {
                ctx.error("time zone format must be:\n  xxx/xxx (e.g. Asia/Shanghai)\n  OR UTC+8, UTC-2, UTC+05:30\nTime zone will reset to real!!!")
                manager.restMockZone(true)
            } else {
                // The mock zone holds a single entry with source mock; applyTimeZone only looks at
                // the first entry.
                manager.mockZoneInfo = TimezoneInfo(
                    zoneInfos = listOf(
                        ZoneInfo(
                            "mock",
                            timezoneId
                        )
                    )
                )
                val loop2 = AppGlobals.getMainScope()
                loop2.post(
                    FunctionTask { manager.applyTimeZone() }
                )
                // Same cancel-then-arm one-hour pattern as the mock time, using restMockZone.
                manager.mockZoneReset?.cancel()
                val fnTask2 = FunctionTask(
                    manager::restMockZone
                )
                loop2.postDelayed(fnTask2, (60 * 60 * 1000).toLong())
                manager.mockZoneReset = fnTask2
                ctx.info(manager.describe())
            }
        }
    }

    /**
     * "ntp sync [server]" on the shell loop: one sync with the server given (ntp://host, an
     * http(s) time URL, or a bare ntp host), else the usual order; the result or error goes back
     * to the sender, and the shell action ends.
     */
    fun syncTime(logSender: LogSender, request: SyncTimeRequest) {
        try {
            val server = request.byWho
            val netCore = app.netcore.NetCore.get()
            val info = when {
                server.isEmpty() -> netCore.syncTime(10000L)
                "://" in server -> netCore.syncFromServer(10000L, server)
                else -> netCore.syncFromServer(10000L, "ntp://$server")
            }
            logSender.info("Synced: $info")
        } catch (e: Throwable) {
            logSender.error("Sync failed: $e")
        } finally {
            // Runs on success and failure alike, ending the action started by tryStartAction in
            // handleCmd.
            ShellDomain.sharedLazy.removeTask(request)
        }
    }
}
