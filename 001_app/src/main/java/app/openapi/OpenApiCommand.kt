/*
 * Implements the openapi shell command. With no arguments it prints a status report: the open
 * module's install state, the assets version, allowed and pending signatures, rule status and
 * shell mappings. The shell, allow and disallow subcommands edit the shared state, and dump prints
 * the rules. Allowed-signature edits run under rules.lock, then clear the resolved rule cache and
 * save the list. Shell edits go through OpenApiManager, which saves the shell list to its config
 * store and pushes the new state to connected debug clients through syncShells.
 */
package app.openapi

import android.content.pm.PackageManager
import androidx.collection.valueIterator
import app.binding.ParcelDecoder
import app.runtime.AppGlobals
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import com.dorsazo.module.shell.CmdInfo

class OpenApiCommand : BaseCommand(info, AppGlobals.getMainScope()) {

    val rules = OpenApiAccess.instance

    companion object {
        val info = CmdInfo(
            "openapi",
            "Open api status",
            arrayOf(
                "openapi <shell|allow|disallow|dump>",
                "shell enable pkg domain: enable remote shell for package",
                "shell disable domain: disable remote shell for domain",
                "allow pkg [signature]: allow package to access API (signature auto-detected if omitted)",
                "disallow pkg: disallow package from accessing API",
                "dump: dump raw and parsed OpenAPI rule file"
            )
        )

        /**
         * Lists each configured shell as pkg -> domain, then any connected debug client with no
         * configured shell as [non-config]. For example, shells [com.a -> stm] and clients com.a
         * and com.b give "- com.a -> stm" and "- com.b -> [non-config]".
         */
        fun shellStatus(): String {
            val enabled = OpenApiManager.copyShells()
            val module = OpenApiManager.getLocalModule()!! as DebugOpenApi
            val activePkgs = HashSet<String>()
            // Client packages are copied under the clients monitor, so the formatting below runs
            // without holding it.
            synchronized(module.clients) {
                for (client in module.clients.valueIterator()) {
                    activePkgs.add(client.pkg)
                }
            }
            if (enabled.isEmpty() && activePkgs.isEmpty()) return " enable_shells: empty\n"
            val sb = StringBuilder()
            sb.append(" enable_shells[${enabled.size}]:")
            for (entry in enabled) {
                sb.append("\n  - ").append(entry.pkg).append(" -> ").append(entry.domain)
                // Removing configured packages leaves only the unconfigured connected ones for the
                // next loop.
                activePkgs.remove(entry.pkg)
            }
            // Packages connected to the debug module without a configured shell
            for (pkg in activePkgs) {
                sb.append("\n  - ").append(pkg).append(" -> [non-config]")
            }
            return sb.append('\n').toString()
        }
    }

    /**
     * With no positional arguments it builds the full status report; otherwise it dispatches on
     * the first positional, and an unknown word prints help.
     */
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        if (parser.positional.isEmpty()) {
            val omit = StringBuilder("OpenApi status:\n")
            omit.append(" open_module: ")
            val pm = AppGlobals.getAppContext().packageManager
            val status = try {
                // A missing package throws NameNotFoundException, which is reported as "not
                // installed" rather than failing the command.
                val pi = pm.getPackageInfo("com.dorsazo.open_module", 0)
                "installed v${pi.versionName ?: "unknown"} (${pi.versionCode})"
            } catch (e: PackageManager.NameNotFoundException) {
                "not installed"
            }
            omit.append(status).append("\n assets_version: ").append(OpenApiManager.assetsVersion()).append('\n')
            // The allowed list is snapshotted under the same lock that allow and disallow use, so
            // printing never iterates a list being changed.
            val allowed = synchronized(rules.lock) { ArrayList(rules.allowedSignatures) }
            // These are callers recorded in callerPackageSignatures; allow removes the package
            // from there, so a granted caller stops showing as pending.
            val pending = rules.getCallerPackageSignatures()
            val allowedBuilder = StringBuilder()
            allowedBuilder.append(" allowed[").append(allowed.size).append("]:")
            if (allowed.isEmpty()) {
                allowedBuilder.append(" (please allow any pkg)\n")
            } else {
                allowedBuilder.append('\n')
                for (entry in allowed) {
                    allowedBuilder.append("  + ").append(entry.pkg).append("\n    ")
                        .append(entry.signature).append('\n')
                }
            }
            if (pending.isNotEmpty()) {
                allowedBuilder.append(" pending[").append(pending.size).append("]:\n")
                for ((pkg, sig) in pending) {
                    allowedBuilder.append("  - ").append(pkg).append("\n    ").append(sig).append('\n')
                }
            }
            val parsedBlock = allowedBuilder.toString()
            // The report order is module status, allowed and pending blocks, the rule store's own
            // status, then the shell mappings.
            val result = omit.append(parsedBlock).append(rules.describeStatus()).append(shellStatus()).toString()
            context.info(result)
            return
        }
        when (parser.positional[0]) {
            "shell" -> shell(context, parser)
            "dump" -> context.info(rules.describeRules())
            "allow" -> allow(context, parser)
            "disallow" -> disallow(context, parser)
            else -> postHelp(context)
        }
    }

    /**
     * Accepts exactly "shell enable pkg domain" (4 positionals) or "shell disable domain" (3
     * positionals); any other shape prints help.
     */
    fun shell(sender: LogSender, parser: ArgParser) {
        if (parser.positional.size < 2) {
            postHelp(sender)
            return
        }
        when (parser.positional[1]) {
            "enable" -> {
                if (parser.positional.size != 4) {
                    postHelp(sender)
                    return
                }
                val pkg = parser.positional[2]
                val domain = parser.positional[3]
                // enableShell returns false when the domain already maps to this package, and also
                // when pkg or domain is empty. Both cases print "already enabled".
                if (OpenApiManager.enableShell(pkg, domain)) {
                    sender.info("Shell enabled: $domain -> $pkg")
                } else {
                    sender.info("Shell already enabled: $domain -> $pkg")
                }
            }
            "disable" -> {
                if (parser.positional.size != 3) {
                    postHelp(sender)
                    return
                }
                val domain = parser.positional[2]
                val enabledList = OpenApiManager.enabledShells
                var removed = false
                // An empty domain skips removal, so it ends as "Domain not found".
                if (domain.isNotEmpty()) {
                    // Locks the list itself, the same monitor OpenApiManager uses, and removes
                    // every entry with this domain, not just the first.
                    synchronized(enabledList) {
                        val it = enabledList.iterator()
                        while (it.hasNext()) {
                            if (it.next().domain == domain) {
                                it.remove()
                                removed = true
                            }
                        }
                    }
                    if (removed) {
                        // The snapshot is saved outside the list lock under the same key
                        // enableShell uses. syncShells then turns off the clients that lost their
                        // shell.
                        val snapshot = OpenApiManager.copyShells()
                        val serializer = ParcelDecoder.listSerializer(EnableShell.serializer())
                        val store = OpenApiManager.configStore
                        store.save("openapi_enable_shells", store.adapter(serializer), snapshot)
                        OpenApiManager.syncShells()
                    }
                }
                if (removed) {
                    sender.info("Shell disabled: $domain")
                } else {
                    sender.error("Domain not found: $domain")
                }
            }
            else -> postHelp(sender)
        }
    }

    /**
     * The signature is the optional third positional or is looked up for the package. The entry is
     * normalized, then rejected if any existing entry has the same package or the same signature.
     * For example, allowing com.b with a signature already stored for com.a prints "Already
     * allowed: com.b" and adds nothing.
     */
    fun allow(sender: LogSender, parser: ArgParser) {
        if (parser.positional.size < 2) {
            postHelp(sender)
            return
        }
        val pkg = parser.positional[1]
        val signature = if (parser.positional.size >= 3) parser.positional[2] else rules.getSignatureSha256(pkg)
        if (signature.isNullOrEmpty()) {
            sender.error("Failed to get signature for $pkg")
            return
        }
        val entry = AllowedEntry(pkg, signature).normalize()
        val alreadyAllowed = synchronized(rules.lock) {
            var dup = false
            for (e in rules.allowedSignatures) {
                if (e.pkg == entry.pkg || e.signature == entry.signature) {
                    dup = true
                    break
                }
            }
            if (!dup) {
                // Inside the lock: add the entry, drop it from pending, and clear resolved rule
                // results so later checks re-resolve. The list is then saved.
                rules.allowedSignatures.add(entry)
                rules.callerPackageSignatures.remove(pkg)
                rules.rules.clearResolvedCache()
                rules.saveAllowedSignatures()
            }
            dup
        }
        if (alreadyAllowed) {
            sender.info("Already allowed: $pkg")
        } else {
            sender.info("Allowed: $pkg\n  signature: $signature")
        }
    }

    /**
     * Removes every allowed entry for the package. The cache is cleared and the list saved only
     * when something was removed.
     */
    fun disallow(sender: LogSender, parser: ArgParser) {
        if (parser.positional.size < 2) {
            postHelp(sender)
            return
        }
        val pkg = parser.positional[1]
        val removed = synchronized(rules.lock) {
            val r = rules.allowedSignatures.removeAll { it.pkg == pkg }
            if (r) {
                rules.rules.clearResolvedCache()
                rules.saveAllowedSignatures()
            }
            r
        }
        if (removed) {
            sender.info("Disallowed: $pkg")
        } else {
            sender.error("Not found: $pkg")
        }
    }
}
