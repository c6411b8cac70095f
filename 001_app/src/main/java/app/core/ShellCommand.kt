/*
 * Implements several shell debug commands in one class. Each constructor registers a command name,
 * help text and a backing module, and records a numeric kind that handleCmd later switches on.
 * handleCmd casts the stored target back to the module type for that kind, reads positional args
 * and flags from the parser, and then either prints a text dump or changes the module's state and
 * reports through the log sender. Output is built in StringBuilders and sent in one info call per
 * branch, while bad input goes to postHelp or error. The urgent command is handed to reportUrgent,
 * which uses describePlayUrl for the state of each video file.
 */
package app.core

import android.os.Build
import android.os.RemoteException
import android.os.SystemClock
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import app.runtime.AppGlobals
import app.runtime.BaseModule
import app.media.TimeParser
import app.media.TimeParser as TimeText
import app.util.StringFormat
import app.pkg2.AppUtils
import app.pkg3.PkgManager
import app.job.FunctionArgTask
import adb.DeviceIdleModule
import adb.HomeResolver
import adb.ValbeRenClient
import adb.SurfaceControlModule
import ipc.PackageManagerModule
import ipc.PackageManagerProxy
import app.binding.ParcelDecoder
import ixvitro.PqCommand
import sorting.ActionBuilder
import monitor.BrightnessManager
import monitor.DiskMonitor
import monitor.KillRecord
import monitor.SystemManager
import monitor.UrgentManager
import com.dorsazo.data.DiskInfo
import com.dorsazo.module.shell.CmdInfo
import com.mstar.android.tv.TvCommonManager
import com.mstar.android.tvapi.common.vo.PqData
import java.io.File
import java.util.Locale
import org.json.JSONObject

/**
 * Each instance serves exactly one command, fixed by the constructor used, so kind and target must
 * always be set as a matched pair.
 */
class ShellCommand : BaseCommand {

    /**
     * Branch selector read by handleCmd: 0 keep-service, 1 package verify, 2 reports, 3 pq, 4
     * bright, 5 disk, 6 system, 7 urgent, 8 pkg. Any value outside 0 to 7 falls to the pkg branch,
     * which casts target to PkgManager.
     */
    val kind: Int
    /**
     * Module the command acts on, stored as the common base type. handleCmd and its helpers cast
     * it back, so a target that does not match kind throws ClassCastException when the command
     * runs.
     */
    val target: BaseModule

    /**
     * Help lines come from the caller's array rather than literals. The keeper is only read, for
     * its init flag and its pending map.
     */
    constructor(keeper: CoreServiceKeeper2, ss: Array<String>) : super("keep-service", "查看核心服务保活状态", ss) {
        kind = 0
        target = keeper
    }

    /**
     * Takes no module argument and binds to the shared PkgVerifier instance.
     */
    constructor() : super("lantaTec", "show package verify info", "lantaTec (no args)") {
        kind = 1
        target = PkgVerifier.instance
    }

    /**
     * Accepts either no args or exactly two, the action followed by the name. Any other count is
     * rejected in handleCmd.
     */
    constructor(reports: ThirdpartReportManager) : super("3-report",
            "Report state check & toggle",
            "3-report [enable/disable/run] [name/all]",
            "no args: show status",
            "enable <name/all>: enable report",
            "disable <name/all>: disable report",
            "run <name/all>: run once"
    ) {
        kind = 2
        target = reports
    }

    /**
     * Name and help text come from the supplied CmdInfo, not from literals.
     */
    constructor(pqCommand: PqCommand, info: CmdInfo) : super(info, null) {
        kind = 3
        target = pqCommand
    }

    /**
     * The 1 to 100 range in the help text is the same inclusive range that handleCmd checks before
     * calling setBright.
     */
    constructor(brightness: BrightnessManager) : super("bright",
            "show bright change history",
            "bright [set value] [reset]",
            "empty: show current dump",
            "set value: set bright to value, range: [1, 100]",
            "reset: reset bright to server config or default") {
        kind = 4
        target = brightness
    }

    /**
     * Help lines are supplied by the caller, as in the keep-service constructor.
     */
    constructor(disk: DiskMonitor, ss: Array<String>) : super("disk", "Fetch disk status", ss) {
        kind = 5
        target = disk
    }

    /**
     * The set and remove subcommands only change the lifeLimits map directly. The reset and
     * clearhistory subcommands also write to storage.
     */
    constructor(systemManager: SystemManager) : super("system",
            "App life-time limit monitor",
            "system                       dump current state",
            "system history [N]           list recent kill records (default 50)",
            "system set <pkg> <durMs>     add/modify rule (runtime only)",
            "system remove <pkg>          remove rule",
            "system reset                 clear all sessions (rules/history kept)",
            "system clearhistory          clear kill history",
            "system kill <pkg>            force kill now (manual)") {
        kind = 6
        target = systemManager
    }

    /**
     * All output for this kind is produced by reportUrgent.
     */
    constructor(manager: UrgentManager, ss: Array<String>) : super("urgent", "Check urgent info", ss) {
        kind = 7
        target = manager
    }

    /**
     * Also serves as the fallback branch for any unknown kind value.
     */
    constructor(pkgManager: PkgManager, ss: Array<String>) : super("pkg", "Check dorsazo pkg state", ss) {
        kind = 8
        target = pkgManager
    }

    /**
     * Dispatches on kind. Most branches send one message. The system branch can return early after
     * postHelp or error, which ends the whole call.
     */
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        when (kind) {
            0 -> {
                val keeper = target as CoreServiceKeeper2
                val sb = StringBuilder()

                sb.append("\nCoreServiceKeeper, inited: ").append(keeper.isInited()).append(", keep ")
                // Map of kept services. Each entry prints its key's short flattened name and its
                // current state, and an empty map prints "(none)".
                val pending = keeper.pending
                sb.append(pending.size).append(" service(s):\n")
                if (pending.isEmpty()) {
                    sb.append("  (none)\n")
                } else {
                    for ((key, value) in pending) {
                        sb.append("  ").append(key.flattenToShortString()).append(" -> ").append(value.state).append('\n')
                    }
                }
                context.info(sb.toString())
            }
            1 -> {
                // Only the exact single argument "recheck" forces a trust-env check. Any other
                // arguments, including extra ones, fall through to the status dump.
                if (parser.args.size == 1 && parser.args[0] == "recheck") {
                    context.info("recheck env...")
                    ActionBuilder.trustEnv().checkTrustEnv(true)
                } else {
                    val verifier = target as PkgVerifier
                    val sb = StringBuilder()

                    sb.append("Verify enabled: ").append(verifier.verifyEnabled)
                    sb.append(", temp allow: ").append(verifier.allowedPkgs)
                    sb.append('\n')
                    val token = ActionBuilder.trustEnv().tokenInfo
                    // An empty token prints "not-found" instead of a blank.
                    sb.append("Trust env: ").append(if (token.length == 0) "not-found" else token).append(", ")
                    sb.append("dev device:").append(PkgVerifier.isDevDevice).append(", ")
                    sb.append("ongoing check: ").append(false)
                    sb.append('\n')

                    // Packages still awaiting a decision, printed one per line before the history.
                    for (pkg in verifier.pendingRecords) {
                        sb.append("  ").append(pkg).append('\n')
                    }

                    val records = verifier.recordsCache
                    sb.append("History[").append(records.size).append(" records]:\n")
                    // History is printed in reverse of its stored order. Each record shows the
                    // time, allow or reject, the package, the info and the decoded flags.
                    for (r in records.reversed()) {
                        sb.append("  ").append(TimeParser.format(r.time))
                        sb.append("[").append(if (r.allow) "allow " else "reject").append("]: ")
                        sb.append(r.pkg)
                        sb.append(", ")
                        sb.append(r.info)
                        sb.append(", flags:")
                        val flagSb = StringBuilder()
                        val f = r.flags
                        // Each set bit appends its own label. For example, flags 0x22 give
                        // "replace-existing, from-adb, ".
                        if (f and 1 != 0) {
                            flagSb.append("forward-lock, ")
                        }
                        if (f and 2 != 0) {
                            flagSb.append("replace-existing, ")
                        }
                        if (f and 4 != 0) {
                            flagSb.append("allow-test, ")
                        }
                        if (f and 8 != 0) {
                            flagSb.append("external, ")
                        }
                        if (f and 0x10 != 0) {
                            flagSb.append("internal, ")
                        }
                        if (f and 0x20 != 0) {
                            flagSb.append("from-adb, ")
                        }
                        if (f and 0x40 != 0) {
                            flagSb.append("all-users, ")
                        }
                        if (f and 0x80 != 0) {
                            flagSb.append("allow-downgrade, ")
                        }
                        if (f and 0x100 != 0) {
                            flagSb.append("grant-runtime-permissions, ")
                        }
                        if (f and 0x200 != 0) {
                            flagSb.append("force-volume-uuid, ")
                        }
                        if (f and 0x400 != 0) {
                            flagSb.append("force-permission-prompt, ")
                        }
                        if (f and 0x800 != 0) {
                            flagSb.append("instant-app, ")
                        }
                        if (f and 0x1000 != 0) {
                            flagSb.append("dont-kill-app, ")
                        }
                        if (f and 0x2000 != 0) {
                            flagSb.append("force-sdk, ")
                        }
                        if (f and 0x4000 != 0) {
                            flagSb.append("full-app, ")
                        }
                        if (f and 0x8000 != 0) {
                            flagSb.append("allocate-aggressive, ")
                        }
                        if (f and 0x10000 != 0) {
                            flagSb.append("virtual-preload, ")
                        }
                        if (f and 0x20000 != 0) {
                            flagSb.append("apex, ")
                        }
                        if (f and 0x40000 != 0) {
                            flagSb.append("enable-rollback, ")
                        }
                        if (f and 0x80000 != 0) {
                            flagSb.append("disable-verification, ")
                        }
                        if (f and 0x100000 != 0) {
                            flagSb.append("allow-downgrade, ")
                        }
                        if (f and 0x200000 != 0) {
                            flagSb.append("staged, ")
                        }
                        if (f and 0x400000 != 0) {
                            flagSb.append("all-whitelist-restricted-permission, ")
                        }
                        if (f and 0x800000 != 0) {
                            flagSb.append("dry-run, ")
                        }
                        if (f and 0x1000000 != 0) {
                            flagSb.append("bypass-low-target-sdk-block, ")
                        }
                        if (f and 0x2000000 != 0) {
                            flagSb.append("request-update-ownership, ")
                        }
                        if (f and 0x4000000 != 0) {
                            flagSb.append("from-managed-user-or-profile, ")
                        }
                        if (f and 0x8000000 != 0) {
                            flagSb.append("archived, ")
                        }
                        if (f and 0x10000000 != 0) {
                            flagSb.append("ignore-dexopt-profile, ")
                        }
                        if (f and 0x20000000 != 0) {
                            flagSb.append("unarchive-draft, ")
                        }
                        if (f and 0x40000000 != 0) {
                            flagSb.append("unarchive, ")
                        }
                        // Trims only when at least one label was appended, so a zero flag value
                        // prints nothing after "flags:".
                        if (flagSb.length > 2) {
                            flagSb.delete(flagSb.length - 2, flagSb.length - 1)
                        }
                        sb.append(flagSb.toString())
                        sb.append("\n")
                    }
                    context.info(sb.toString())
                }
            }
            2 -> {
                val manager = target as ThirdpartReportManager
                // No args prints the status, and any count other than 0 or 2 shows help.
                if (parser.args.isEmpty()) {
                    context.info(manager.buildStatus())
                } else if (parser.args.size != 2) {
                    postHelp(context)
                } else {
                    val targetName = parser.args[1]
                    val action = parser.args[0]
                    // An unknown action word also shows help.
                    when (action) {
                        "enable" -> {
                            // The reply text is built by setReportEnabled and printed exactly as
                            // returned.
                            val reply = ThirdpartReportManager.setReportEnabled(manager, targetName, true)
                            context.info(reply)
                        }
                        "disable" -> {
                            val reply = ThirdpartReportManager.setReportEnabled(manager, targetName, false)
                            context.info(reply)
                        }
                        "run" -> {
                            // findReports resolves a name or "all" to a list of reports. A null
                            // result means no match, and that is reported without posting any
                            // task.
                            val names = manager.findReports(targetName)
                            if (names == null) {
                                context.info("Unknown report: $targetName")
                            } else {
                                for (activeReport in names) {
                                    // Each report runs as its own task on the API scope, so the
                                    // "Running" message is printed before any report finishes.
                                    AppGlobals.getApiScope().post(FunctionArgTask(manager::runReport, activeReport))
                                }
                                context.info("Running " + names.joinToString { obj: CpuMemoryReporter -> obj.name } + "...")
                            }
                        }
                        else -> postHelp(context)
                    }
                }
            }
            3 -> {
                // The no-args case is checked first, so a "--reset" flag given with no positional
                // args still only prints the current pq.
                val size = parser.args.size
                val pq = target as PqCommand
                if (size == 0) {
                    var data: PqData? = null
                    try {
                        data = TvCommonManager.getInstance().queryPqAdjustPqData()
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }
                    context.info("Current pq: " + PqCommand.describe(pq, data))
                } else if (parser.flags.contains("--reset")) {
                    try {
                        TvCommonManager.getInstance().resetPqAdjustPqData()
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }
                    var data: PqData? = null
                    try {
                        data = TvCommonManager.getInstance().queryPqAdjustPqData()
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }
                    context.info("pq reset!!!, rst: " + PqCommand.describe(pq, data))
                } else {
                    // set pq;
                    var pqData: PqData? = null
                    try {
                        pqData = TvCommonManager.getInstance().queryPqAdjustPqData()
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }
                    // If the device query failed or returned null, the pq command's own last
                    // values become the base.
                    if (pqData == null) {
                        pqData = pq.pqData
                    }
                    // Each option overrides only its own field. For example, "-bri 60" alone gives
                    // bri 60 and copies the other nine fields from the base.
                    val newPqData = PqData()
                    newPqData.bri = parser.getIntOption("-bri", pqData!!.bri)
                    newPqData.con = parser.getIntOption("-con", pqData!!.con)
                    newPqData.satu = parser.getIntOption("-satu", pqData!!.satu)
                    newPqData.hue = parser.getIntOption("-hue", pqData!!.hue)
                    newPqData.redGain = parser.getIntOption("-redGain", pqData!!.redGain)
                    newPqData.greenGain = parser.getIntOption("-greenGain", pqData!!.greenGain)
                    newPqData.blueGain = parser.getIntOption("-blueGain", pqData!!.blueGain)
                    newPqData.redOffset = parser.getIntOption("-redOffset", pqData!!.redOffset)
                    newPqData.greenOffset = parser.getIntOption("-greenOffset", pqData!!.greenOffset)
                    newPqData.blueOffset = parser.getIntOption("-blueOffset", pqData!!.blueOffset)

                    // The target values are printed before the update call, so they appear even if
                    // the update throws.
                    context.info("Adjust to: " + PqCommand.describe(pq, newPqData))
                    try {
                        TvCommonManager.getInstance().updatePqAdjustPqData(newPqData)
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }

                    // The same ten values are also pushed as surface params under consecutive ids
                    // 1020 through 1029, in the field order above. This happens even when the TV
                    // update failed.
                    val sm = SurfaceControlModule.getInstance()
                    sm.setSurfaceParams(1020, newPqData.bri)
                    sm.setSurfaceParams(1020 + 1, newPqData.con)
                    sm.setSurfaceParams(1020 + 2, newPqData.satu)
                    sm.setSurfaceParams(1020 + 3, newPqData.hue)
                    sm.setSurfaceParams(1020 + 4, newPqData.redGain)
                    sm.setSurfaceParams(1020 + 5, newPqData.greenGain)
                    sm.setSurfaceParams(1020 + 6, newPqData.blueGain)
                    sm.setSurfaceParams(1020 + 7, newPqData.redOffset)
                    sm.setSurfaceParams(1020 + 8, newPqData.greenOffset)
                    sm.setSurfaceParams(1020 + 9, newPqData.blueOffset)
                }
            }
            4 -> {
                val model = Build.MODEL
                // Only device models listed in BrightnessManager.MODELS may use this command, and
                // any other model gets an error.
                if (!BrightnessManager.MODELS.contains(model)) {
                    context.error("Not allowed on model[$model]")
                } else {
                    if (parser.args.isEmpty()) {
                        val sb = StringBuilder()
                        val now = System.currentTimeMillis()

                        val manager = target as BrightnessManager
                        val nextCheckT = manager.nextCheckTime
                        sb.append("Current time: ").append(TimeParser.format(now))
                        // Long.MAX_VALUE marks that no check is scheduled, and it prints "Non".
                        val nextStr = if (nextCheckT == java.lang.Long.MAX_VALUE) "Non" else TimeParser.format(nextCheckT)
                        sb.append("\nCurrent config: ").append(manager.currentConfig)
                        sb.append("\nCurrent bright: ").append(manager.pictureControl.value.getBacklight())
                        sb.append("\nOther config: ").append(manager.otherConfig)
                        sb.append("\nNext check: ").append(nextStr)
                        sb.append("\nServer config: ").append(manager.serverConfig)

                        val his = manager.history
                        sb.append("\nHistory ").append(his.size).append(" records: \n")
                        for (r in his.reversed()) {
                            // Brightness is right-aligned to width 3, so 7 prints as "  7" and the
                            // columns line up. Records are listed in reverse of their stored
                            // order.
                            val bs = String.format(Locale.CHINA, "%3d", Integer.valueOf(r.bright))
                            sb.append(TimeParser.format(r.time)).append(" | ").append(bs)
                            sb.append(" | ").append(r.reason).append("\n")
                        }
                        context.info(sb.toString())
                    } else when (parser.args[0]) {
                        "reset" -> {
                            val manager = target as BrightnessManager
                            manager.resetBright()
                            context.info("Reset bright to system value")
                        }
                        "set" -> if (parser.args.size != 2) {
                            postHelp(context)
                        } else {
                            // Non-numeric input gives null and an "Unknown bright" error. Values 0
                            // or 101 fail the inclusive 1..100 check.
                            val newBright: Int? = StringFormat.stringToInt(parser.args[1])
                            if (newBright == null) {
                                context.error("Unknown bright: " + parser.args[1])
                            } else if (newBright !in 1..100) {
                                context.error("Wrong bright: $newBright")
                            } else {
                                val manager = target as BrightnessManager
                                // The console id is passed along with the value. The message is
                                // printed right after the call returns.
                                manager.setBright(newBright, context.consoleId)
                                context.info("Setting bright to $newBright...")
                            }
                        }
                    }
                }
            }
            5 -> {
                val sb = StringBuilder()
                sb.append("\n")
                // Prints one line per disk: the path, free then total size, and then free and
                // total inode counts. An empty list prints a notice instead.
                val list: List<DiskInfo> = DiskMonitor.collectDisks(target as DiskMonitor)
                if (list.isNotEmpty()) {
                    for (info in list) {
                        info.let {
                            sb.append(it.path).append(" -> ").append(AppUtils.formatSize(it.leftSize)).append('/').append(AppUtils.formatSize(it.fullSize))
                            sb.append("[inode:").append(info.leftInode).append('/').append(info.fullInode).append("]")
                            sb.append("\n")
                        }
                    }
                } else {
                    sb.append("No disk info found!")
                }
                context.info(sb.toString())
            }
            6 -> {
                val sm = target as SystemManager
                if (parser.args.isEmpty()) {
                    val sb = StringBuilder("=== SystemManager (app life limit) ===\n")
                    // Session elapsed times are measured on the boot-time clock, while the
                    // last-event age below uses wall-clock time.
                    val nowBoot = SystemClock.elapsedRealtime()
                    sb.append("Initialized: ").append(sm.mDirty).append("\n")
                    sb.append("Foreground pkg: ").append(sm.foregroundPackage ?: "(unknown)").append("\n")
                    sb.append("Last event: ")
                    // Zero means no event has been recorded yet.
                    if (sm.lastEventTime == 0L) {
                        sb.append("(none)\n")
                    } else {
                        val nowWall = System.currentTimeMillis()
                        sb.append(nowWall - sm.lastEventTime).append("ms ago\n")
                    }

                    val limits = sm.lifeLimits
                    sb.append("\n--- Rules (${limits.size}) ---\n")
                    for ((pkg, dur) in limits) {
                        sb.append("  ").append(pkg).append(" = ").append(dur).append("ms\n")
                    }

                    val sessions = sm.sessionsByPackage
                    sb.append("\n--- Sessions (${sessions.size}) ---\n")
                    for (s in sessions.values) {
                        val elapsed = nowBoot - s.startTimeMs
                        val remaining = s.endTimeMs - elapsed
                        sb.append("  ").append(s.packageName).append("#").append(s.pid)
                            .append(" elapsed=").append(elapsed).append("ms")
                            .append(" remaining=").append(remaining).append("ms")
                            .append(if (s.foreground) " [pendingKill]" else "")
                            .append("\n")
                    }

                    val history = sm.killHistory
                    sb.append("\n--- Recent kill history (last 20 of ${history.size}) ---\n")
                    // Shows only the last 20 entries. For example, 35 records give from = 15,
                    // which prints indices 15 to 34, and fewer than 20 records print all of them.
                    val from = (history.size - 20).coerceAtLeast(0)
                    for (i in from until history.size) {
                        sb.append("  ").append(SystemManager.formatRecord(history[i])).append("\n")
                    }
                    context.info(sb.toString())
                } else {
                    when (parser.args[0]) {
                        "history" -> {
                            // A missing or non-numeric count defaults to 50. A negative count
                            // makes from larger than the size, so nothing is listed: with 10
                            // records and -5, from is 15.
                            val limit = parser.args.getOrNull(1)?.let { StringFormat.stringToInt(it) } ?: 50
                            val sb = StringBuilder()
                            val history = sm.killHistory
                            sb.append("=== Kill history (last $limit of ${history.size}) ===\n")
                            val from = (history.size - limit).coerceAtLeast(0)
                            for (i in from until history.size) {
                                sb.append(SystemManager.formatRecord(history[i])).append("\n")
                            }
                            context.info(sb.toString())
                        }
                        "set" -> {
                            // Needs both a package and a duration. Returning here exits handleCmd
                            // entirely.
                            if (parser.args.size < 3) {
                                postHelp(context); return
                            }
                            val pkg = parser.args[1]
                            // Zero, negative or unparseable durations are rejected before the rule
                            // map is touched.
                            val durMs = StringFormat.stringToLong(parser.args[2])
                            if (durMs == null || durMs <= 0L) {
                                context.error("Invalid duration: ${parser.args[2]}"); return
                            }
                            // Adds a new rule or replaces the existing one for that package.
                            sm.lifeLimits[pkg] = durMs
                            context.info("Rule set: $pkg = ${durMs}ms")
                        }
                        "remove" -> {
                            if (parser.args.size < 2) {
                                postHelp(context); return
                            }
                            val pkg = parser.args[1]
                            // remove returns null when no rule existed, and that selects the "No
                            // such rule" reply.
                            val removed = sm.lifeLimits.remove(pkg)
                            context.info(if (removed != null) "Rule removed: $pkg" else "No such rule: $pkg")
                        }
                        "reset" -> {
                            // The count is taken before clearing, so the reply reports how many
                            // sessions were dropped.
                            val count = sm.sessionsByPackage.size
                            // Timers are cancelled over a copy taken before the map is cleared,
                            // and then the empty state is persisted. Rules and kill history are
                            // left as they are.
                            val snapshot = ArrayList(sm.sessionsByPackage.values)
                            for (s in snapshot) SystemManager.cancelTimer(s)
                            sm.sessionsByPackage.clear()
                            sm.persistSessions()
                            context.info("Cleared $count session(s)")
                        }
                        "clearhistory" -> {
                            val count = sm.killHistory.size
                            // The emptied list is written back under the same key and serializer
                            // that the kill branch uses, so the two writes must keep matching keys
                            // and serializers.
                            sm.killHistory.clear()
                            val serializer = ParcelDecoder.listSerializer(KillRecord.serializer())
                            val store = sm.store
                            store.putValue("system_kill_history", store.adapter(serializer), sm.killHistory)
                            context.info("Cleared $count history record(s)")
                        }
                        "kill" -> {
                            if (parser.args.size < 2) {
                                postHelp(context); return
                            }
                            val pkg = parser.args[1]
                            val session = sm.sessionsByPackage[pkg]
                            // With a live session, the kill is handed to recordKill with the
                            // manual reason.
                            if (session != null) {
                                sm.recordKill(session, "manual-shell")
                                context.info("Killing session $pkg#${session.pid}")
                            } else {
                                // 无 session 时也尝试强杀
                                ValbeRenClient.runWhenConnected(
                                    MaintenanceTask(pkg, 1)
                                )
                                // Without a session, the record uses pid -1 and duration 0.
                                // foregroundAtKill is true only when the package is the current
                                // foreground one.
                                val record = KillRecord(
                                    timeMs = System.currentTimeMillis(),
                                    pkg = pkg,
                                    pid = -1,
                                    durationMs = 0L,
                                    foregroundAtKill = sm.foregroundPackage == pkg,
                                    reason = "manual-shell"
                                )
                                sm.killHistory.add(record)
                                // History is capped at 200 entries by dropping the oldest first.
                                // For example, 201 entries drop one at index 0.
                                while (sm.killHistory.size > 200) sm.killHistory.removeAt(0)
                                val serializer = ParcelDecoder.listSerializer(KillRecord.serializer())
                                val store = sm.store
                                store.putValue("system_kill_history", store.adapter(serializer), sm.killHistory)
                                context.info("Force-stop sent for $pkg (no active session)")
                            }
                        }
                        else -> postHelp(context)
                    }
                }
            }
            7 -> {
                reportUrgent(context, parser)
            }
            else -> {
                // Reached for kind 8 and for any other unmatched kind.
                val man = target as PkgManager
                // With no args only the state dump is printed.
                if (parser.args.isEmpty()) {
                    context.info(man.dumpState())
                } else {
                    // "blockInstall" needs exactly two more args, which are passed to getPackages
                    // in order. Any other first word runs the unblock path.
                    if (parser.args.isNotEmpty() && parser.args[0] == "blockInstall") {
                        if (parser.args.size != 3) {
                            postHelp(context)
                        } else {
                            val list = ServerState.packageAccess.getPackages(parser.args[1], parser.args[2])
                            context.info("temp block pkgs after ${parser.args[1]}: $list")
                        }
                    } else {
                        // unblock pkgs
                        if ("com.dorsazo.server" == AppGlobals.getPackageName() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Runs only inside the server package on API 23 or later. A null
                            // whitelist is treated as empty, and each listed app is re-enabled for
                            // the id from ParcelDecoder.getUserId.
                            val arr = DeviceIdleModule.getInstance().whitelistApps ?: emptyArray()
                            val st = HomeResolver.getInstance()
                            for (item in arr) {
                                val uid = ParcelDecoder.getUserId()
                                // A null binder silently skips that app. A RemoteException is
                                // reported for that app and the loop moves on.
                                val pkgMan = st.binder as PackageManagerModule?
                                if (pkgMan != null) {
                                    try {
                                        (pkgMan as PackageManagerProxy).setPackageEnabled(item, true, uid)
                                    } catch (e: RemoteException) {
                                        context.error("Unblock failed for $item: $e")
                                    }
                                }
                            }
                            context.info("Unblock: " + arr.contentToString())
                        }
                        // Printed in every case, including when the package or SDK check skipped
                        // the unblock loop.
                        context.info("Finish unblock")
                    }
                }
            }
        }
    }

    /**
     * A first arg of "dump" prints the IFW config, its XML file and its event log. Anything else
     * prints urgent content state, an IFW summary, the disabled apps and the urgent history.
     */
    private fun reportUrgent(context: LogSender, parser: ArgParser) {
        val manager = target as UrgentManager
        val localConfig = manager.urgentConfig

        if (parser.args.isNotEmpty() && parser.args[0] == "dump") {
            val sb = StringBuilder()
            sb.append("Current enabled: " + manager.urgentMode + "\n")
            val dbgSb = StringBuilder("------- IFW dump ------\n")
            val isWhitelist = localConfig.enabled
            val hasBlacklist = localConfig.exemptPackages.isNotEmpty()
            // Mode label rule: an enabled config means whitelist, otherwise a non-empty exempt
            // list means blacklist-only, otherwise inactive. The same rule is repeated in the
            // default output so both views agree.
            dbgSb.append("Mode: " + if (isWhitelist) "whitelist" else if (hasBlacklist) "blacklist-only" else "inactive").append("\n")
            dbgSb.append("Local version: " + localConfig.version).append("\n")
            dbgSb.append("Blacklist: " + if (hasBlacklist) localConfig.exemptPackages.joinToString(", ") else "(empty)").append("\n")
            dbgSb.append("------- IFW XML content ------\n")
            // Reads the whole XML file at config/ifw.xml inside the app's files directory, or
            // notes that it does not exist.
            val ifwFile = File(AppGlobals.getAppContext().filesDir, "config/ifw.xml")
            if (ifwFile.exists()) {
                dbgSb.append(ifwFile.readText())
            } else {
                dbgSb.append("(file not exist)")
            }
            dbgSb.append("\n------- Operation history ------\n")
            // Each event prints its time, rule, blocked packages, version and changed flag on one
            // line.
            localConfig.eventLog.forEach { e ->
                dbgSb.append("  ${TimeText.format(e.time)} / ${e.rule}")
                    .append(" / blocked: ${e.packagesBlocked}")
                    .append(" / version: ${e.version}")
                    .append(" / changed: ${e.changed}\n")
            }
            sb.append(dbgSb.toString())
            context.info(sb.toString())
            return
        }

        val screenInfo = manager.screenManager.configInfo
        val sb = StringBuilder()
        // May be null, as is the config before it is first fetched. `describePlayUrl` reports
        // that case as "not exist".
        val urgentInfo = screenInfo?.get("default_play")
        sb.append("Current enabled: " + manager.urgentMode + "\n")
        sb.append("------- Urgent content state ------\n")
        // The horizontal and vertical URL keys are checked separately, each through
        // describePlayUrl.
        sb.append("video-h :" + describePlayUrl(urgentInfo, "urgent_play_url_h"))
        sb.append("\nvideo-v :" + describePlayUrl(urgentInfo, "urgent_play_url_v"))
        sb.append("\n------- IFW state ------\n")
        val ifwMode = localConfig.enabled
        val hasBlacklist = localConfig.exemptPackages.isNotEmpty()
        sb.append("Mode: " + if (ifwMode) "whitelist" else if (hasBlacklist) "blacklist-only" else "inactive").append("\n")
        sb.append("Blacklist: " + (if (hasBlacklist) localConfig.exemptPackages.joinToString(", ") else "(empty)")).append("\n")
        sb.append("Local version: " + localConfig.version).append("\n")
        sb.append("------- Disabled app list ------\n")
        // Entries from pendingUrgent are printed under the disabled app list heading, one per
        // line.
        manager.pendingUrgent.forEach { pkg ->
            sb.append(" " + pkg + "\n")
        }
        sb.append("------- Urgent event history ------\n")
        // Each urgent history record prints its time and whether it was an enter event.
        manager.history.forEach { r ->
            sb.append("  ${TimeText.format(r.time)}/enter: ${r.enter}\n")
        }
        context.info(sb.toString())
    }

    /**
     * Maps a play-info object and a URL key to a status. It returns "not exist" for a null object
     * or a missing or empty key, because optString gives "" when the key is absent. It returns
     * "downloading" when the file is absent but a downloads entry exists, "missing!!!" when the
     * file is absent with no download, and otherwise the file's formatted size.
     */
    fun describePlayUrl(joInfo: JSONObject?, flag: String): String {
        joInfo ?: return "not exist"
        val idxUrl = joInfo.optString(flag).takeIf { it.isNotEmpty() } ?: return "not exist"
        val manager = target as UrgentManager
        val idxFile = manager.fileFor(idxUrl)
        if (!idxFile.exists()) {
            // A non-null entry in downloads for this URL is taken as an active download.
            return if (manager.downloads[idxUrl] != null) "downloading" else "missing!!!"
        }
        return AppUtils.formatSize(idxFile.length())
    }
}
