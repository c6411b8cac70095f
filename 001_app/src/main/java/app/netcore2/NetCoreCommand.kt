/*
 * Implements the "netcore" shell command, which prints diagnostics from a NetCoreManager or
 * triggers test actions. The keywords mockRedCode, exitRedCode, mockApi502 and checkTls
 * short-circuit the command: each posts a task to the manager's main loop or a background scope
 * and returns without printing a report. Otherwise handleCmd builds one text report and sends it
 * as a single info message. The report holds every section named as a positional argument, or all
 * sections when none or "all" is given, plus a delay section that is always present. checkTls runs
 * off the caller's thread and reports one line per https node.
 */
package app.netcore2

import services.AppInfo
import app.job.FunctionArgTask
import app.job.FunctionTask
import app.media.TimeParser
import app.runtime.AppGlobals
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import app.binding.BoundFunction as BiFunctionTask
import com.dorsazo.data.Blocks
import java.security.cert.X509Certificate

/**
 * Besides the listed items, handleCmd also recognizes block, allowMacs, refreshAllowMacs and the
 * action keywords.
 */
class NetCoreCommand(private val manager: NetCoreManager) : BaseCommand(
    cmd = "netcore",
    desc = "Check netcore state",
    usage = "netcore <items>",
    "  all: all infos",
    "  env: for env infos",
    "  lookup: for lookup infos",
    "  user: for user info",
    "  token: token info",
    "  client: client info",
    "  dns: dns server config",
    "  dns-cache: dns cache info",
    "  cas: root ca certs",
) {
    companion object {
        /**
         * A non-positive time, such as the default 0 of RedCodeState.time, prints as "non" instead
         * of a date.
         */
        fun formatTime(time: Long): String {
            if (time > 0) {
                return TimeParser.format(time)
            } else {
                return "non"
            }
        }

        /**
         * Whole seconds from now until time, truncated by integer division: 90_500 ms ahead gives
         * "(90s later)", and a past time gives a negative count. A non-positive time yields an
         * empty string.
         */
        fun formatRemaining(time: Long): String {
            if (time > 0) {
                return "(${(time - System.currentTimeMillis()) / 1000}s later)"
            }
            return ""
        }
    }

    /**
     * An empty positional list or "all" selects every section. For example, "netcore dns token"
     * prints only dns, token and the delay section, while "netcore refreshAllowMacs" prints just
     * the refresh note and the delay section.
     */
    private fun shouldLogItem(parser: ArgParser, name: String): Boolean {
        return (parser.positional.contains("all") || parser.positional.size == 0 || parser.positional.contains(name))
    }

    override fun handleCmd(context: LogSender, parser: ArgParser) {
        // Action keywords are checked in this order and the first match returns, so "mockRedCode
        // exitRedCode" only performs the first.
        if (parser.positional.contains("mockRedCode")) {
            // The state is only read here; it changes when the posted task runs on
            // manager.mainLoop, so the answer to the command comes before the transition.
            if (manager.critical.state == CriticalState.RedCode) {
                context.info("Already in red code mode!")
                return
            }
            // The record's reason is "im-" followed by the sender's tag, so the change can be
            // traced to the shell.
            manager.mainLoop.post(FunctionArgTask(manager::changeCritical, CriticalRecord(System.currentTimeMillis(), CriticalState.RedCode, "im-${context.tag}")))
            return
        }
        if (parser.positional.contains("exitRedCode")) {
            if (manager.critical.state != CriticalState.RedCode) {
                context.info("Not in red code mode!")
                return
            }
            // This requests RedCodeExiting rather than a direct return to normal, and only from
            // RedCode.
            manager.mainLoop.post(FunctionArgTask(manager::changeCritical, CriticalRecord(System.currentTimeMillis(), CriticalState.RedCodeExiting, "im-${context.tag}")))
            return
        }
        if (parser.positional.contains("mockApi502")) {
            // Simulates a 502 server error reported for "get_screen_info", run on the main loop
            // like a real report.
            manager.mainLoop.post(BiFunctionTask(manager::reportApiState, "get_screen_info", "error-server/502"))
            return
        }
        if (parser.positional.contains("checkTls")) {
            // checkTls makes network calls, so it goes to the background scope, and its results
            // arrive later as separate info messages.
            AppGlobals.getBgScope().post(FunctionArgTask(this::checkTls, context))
            return
        }
        val output = StringBuilder()
        if (shouldLogItem(parser, "env")) {
            output.append("-------- env -------\n")
            if (AppInfo.env != AppInfo.defaultEnv) {
                output.append("!!! env change by launch: ${AppInfo.env} !!!")
            }
            // Only the first entry of envList is printed; an empty or missing env adds nothing
            // below the header.
            val env = manager.envCache.get()
            if (env != null && env.envList.isNotEmpty()) {
                output.append(env.envList[0])
                output.append("\n")
            }
        }
        if (shouldLogItem(parser, "lookup")) {
            output.append("-------- lookup -------\n")
            val lookup = manager.lookupCache.get()
            if (lookup != null) {
                lookup.nodes.forEach {
                    output.append(it)
                    output.append("\n")
                }
            }
        }
        if (shouldLogItem(parser, "user")) {
            output.append("-------- user -------\n")
            // These sections append the cached object as is, relying on its string form.
            output.append(manager.userCache.get())
            output.append("\n")
        }
        if (shouldLogItem(parser, "token")) {
            output.append("-------- token -------\n")
            output.append(manager.tokenCache.get())
            output.append("\n")
        }
        if (shouldLogItem(parser, "client")) {
            output.append("-------- client -------\n")
            output.append(manager.clientInfoCache.get())
            output.append("\n")
        }
        if (shouldLogItem(parser, "dns")) {
            output.append("-------- dns -------\n")
            output.append(manager.dnsServers)
            output.append("\n")
            // Preset hosts come straight from DnsCache's map and get their own header only when
            // the map is non-empty.
            if (DnsCache.cache.isNotEmpty()) {
                output.append("-------- dns preset -------\n")
                DnsCache.cache.forEach {
                    output.append(it.value)
                    output.append("\n")
                }
            }
        }
        if (shouldLogItem(parser, "dns-cache")) {
            output.append("-------- dns-cache -------\n")
            // Keys are collected first and then looked up one by one; only the values are printed.
            manager.dnsRegistry.keys().associateWith { manager.dnsRegistry[it] }.forEach {
                output.append(it.value)
                output.append("\n")
            }
        }
        if (shouldLogItem(parser, "block")) {
            output.append("-------- blocks -------\n")
            val blocks = mutableListOf<Blocks.Block>()
            // The block lists are copied under the manager's lock, so the printing loop below
            // works on a private list.
            synchronized(manager) {
                manager.blocks.values.forEach {
                    blocks.addAll(it)
                }
            }
            blocks.forEach {
                output.append(it)
                output.append("\n")
            }
        }
        if (shouldLogItem(parser, "allowMacs")) {
            output.append("-------- allow macs(For x86) -------\n")
            // The printed set is the union of the fixed vendorPrefixes and the fetcher's allowList
            // when present; the HashSet drops duplicates and does not keep order.
            val macFetcher = WifiMacFetcher.inst
            val currentSet = HashSet<String>()
            currentSet.addAll(WifiMacFetcher.vendorPrefixes)
            macFetcher.allowList?.let(currentSet::addAll)
            currentSet.forEach {
                output.append(it)
                output.append("\n")
            }
        }
        // This runs only for the explicit keyword, not for "all"; the refresh runs on the API
        // scope, so its result shows up in a later call.
        if (parser.positional.contains("refreshAllowMacs")) {
            val macFetcher = WifiMacFetcher.inst
            AppGlobals.getApiScope().post(FunctionTask {
                macFetcher.refresh()
            })
            output.append("refreshAllowMacs...\n")
        }
        // Delay 信息
        output.append("-------- delay -------\n")
        val currentRecord = manager.critical
        val stateTime = formatTime(currentRecord.time)
        output.append("current state[$stateTime]: ${currentRecord.state} - ${currentRecord.reason}\n")
        val criticalMethods = manager.errorCounts.entries
        // Each method's error count is printed as key:value, and the pairs are joined with ", ".
        output.append("  critical methods: ${criticalMethods.joinToString { "${it.key}:${it.value}" }}\n")
        output.append("  next lookup time: ")
        output.append(formatTime(manager.checkRedCodeAt))
        output.append(formatRemaining(manager.checkRedCodeAt))
        output.append("\n")
        output.append("red code state[${formatTime(manager.redCodeState.time)}] ")
            .append(if (manager.redCodeState.redCode) {
                "ON"
            } else {
                "OFF"
            })
        // inter and the recovery bounds are shown in seconds; withMinimums keeps them at 60 or
        // more when the state comes from fromDelay.
        output.append(" - check[every ${manager.redCodeState.inter} s], recovery[${manager.redCodeState.recoveryMin}~${manager.redCodeState.recoveryMax}s] - ${manager.redCodeState.reason}")
        output.append("\n")
        output.append("  exit time: ")
        output.append(formatTime(manager.exitRedCodeAt))
        output.append(formatRemaining(manager.exitRedCodeAt))
        output.append("\n")
        output.append("history[${manager.delayRecords.size} records]:\n")
        // The loop runs over a copy made by toList rather than over manager.delayRecords itself.
        for (it in manager.delayRecords.toList()) {
            output.append("  ")
            output.append(TimeParser.format(it.time))
            output.append(" | ")
            output.append(it.state)
            output.append(" / ")
            output.append(it.reason)
            output.append("\n")
        }

        // X.509 证书
        if (shouldLogItem(parser, "cas")) {
            output.append("-------- root ca certs -------\n")
            // Each certificate value is cast to X509Certificate and printed with its alias,
            // validity window and issuer.
            manager.loadCertificates().forEach {
                val cert = it.value as X509Certificate
                output.append("  ").append(it.key).append(" -> ")
                    .append(cert.notBefore).append("/").append(cert.notAfter).append(", ")
                    .append(cert.issuerDN)
                    .append("\n")
            }
        }
        // The whole report goes out as one info message, so sections never interleave with other
        // output.
        context.info(output.toString())
    }


    /** Tries a HEAD request to every https node of the lookup through NetCore's TLS setup. */
    fun checkTls(context: LogSender) {
        val lookup = manager.lookupCache.get()
        if (lookup == null) {
            context.info("No lookup yet!")
            return
        }
        val client = manager.netCore.getHttpClient(30000L)
        for (node in lookup.nodes) {
            // Nodes whose baseUrl is not https are skipped without any output.
            if (!node.baseUrl.startsWith("https://")) continue
            val result = try {
                // The HEAD response is closed by use, and any HTTP status counts as "ok" with its
                // code. Only IOException is turned into a "failed" line; any other exception ends
                // the loop.
                client.newCall(okhttp3.Request.Builder().url(node.baseUrl).head().build()).execute()
                    .use { "ok(${it.code})" }
            } catch (e: java.io.IOException) {
                "failed: $e"
            }
            context.info("${node.name} ${node.baseUrl}: $result")
        }
    }
}
