/*
 * Decides whether a calling package may use an open API method, and renders the current rule state
 * as text. checkAccess waits for didInit to load the stored allowed-signature list. It then gets
 * the caller's SHA-256 certificate text through getCallerSignature, which caches it per uid, and
 * checks whether that package and signature are on the allowed list. The decision itself comes
 * from AccessController. Outcomes feed callerPackageSignatures, and saveAllowedSignatures persists
 * a snapshot of the allowed list under the key that didInit's error log names.
 */
package app.openapi

import android.content.pm.PackageManager
import android.os.Binder
import android.os.Build
import android.os.ConditionVariable
import android.os.SystemClock
import android.util.Log
import app.binding.ParcelDecoder
import app.runtime.AppGlobals
import sorting.ActionBuilder
import java.security.MessageDigest
import java.util.Locale

class OpenApiAccess {
    val context = AppGlobals.getAppContext()
    /**
     * Used to check that a package belongs to a uid and to read its signing certificates.
     */
    val packageManager: PackageManager = context.packageManager

    /**
     * Key-value store that saveAllowedSignatures writes the allowed list into.
     */
    val store = ActionBuilder.createStore()

    /**
     * Shared rules object; describeStatus and describeRules read its parsed blocks and caches
     * directly while holding its own lock.
     */
    val rules: AccessController = AccessController

    // Synchronizing with this lock guards the following collections.
    val allowedSignatures = ArrayList<AllowedEntry>()

    // Signature of each uid, cached until clearCache() is called for it.
    val callerUidCache = HashMap<Int, String?>()

    // Caller packages whose signature matched no rule block.
    @JvmField val callerPackageSignatures = HashMap<String, String>()

    /**
     * Maps a package name to certificate text in the same colon-separated uppercase-hex SHA-256
     * form that getSignatureSha256 produces.
     */
    val trustedSignatures = mapOf(
        "com.yum.atm" to "4A:C4:08:49:96:DC:DA:A6:B3:5F:9D:F2:77:A3:87:05:56:D4:D8:47:F4:2B:81:F2:11:45:2B:C7:81:40:6E:50"
    )

    /**
     * Every shown read or write of allowedSignatures, callerUidCache and callerPackageSignatures
     * holds this lock; the describe methods use rules.lock instead.
     */
    val lock = Any()
    /**
     * Starts closed and is opened by didInit; nothing shown closes it again, so only checks
     * arriving before the first didInit wait on it.
     */
    val ready = ConditionVariable(false)

    /**
     * Builds a one-line summary of rule source and sizes, then lists blocks, resolved method cache
     * entries and rate counters, all under rules.lock so the counts match the listed entries.
     */
    fun describeStatus(): String {
        val rules = this.rules
        synchronized(rules.lock) {
            val builder = StringBuilder()
            builder.append(" rules: ")
            builder.append(rules.source)
            builder.append(", blocks=")
            builder.append(rules.parsed.blocks.size)
            builder.append(", global_rates=")
            builder.append(rules.parsed.globalRateRules.size)
            builder.append(", method_cache=")
            builder.append(rules.resolvedCache.size)
            builder.append(", rate_cache=")
            builder.append(rules.rateCounters.size)
            builder.append('\n')
            val error = rules.parseError
            if (error != null) {
                builder.append(" rules_error: ")
                builder.append(error)
                builder.append('\n')
            }
            if (rules.parsed.blocks.isNotEmpty()) {
                builder.append(" rule_blocks:\n")
                for (block in rules.parsed.blocks) {
                    builder.append("  + ")
                    builder.append(block.name)
                    builder.append(" pkg=")
                    builder.append(block.pkg)
                    builder.append(" sig=")
                    // Long signatures are shortened to their first and last 8 characters.
                    var signature = block.signature
                    // A 95-character signature prints as its first 8 characters, "..." and its
                    // last 8, 19 characters in all.
                    if (signature.length > 17) {
                        signature = signature.substring(0, 8) + "..." + signature.substring(signature.length - 8)
                    }
                    builder.append(signature)
                    if (block.env != null) {
                        builder.append(" env=")
                        builder.append(block.env)
                    }
                    if (block.type != null) {
                        builder.append(" type=")
                        builder.append(block.type)
                    }
                    builder.append(" allow=")
                    // Only allow and deny rules are counted here; rate rules are reported
                    // separately as rates.
                    builder.append(block.accessRules.count { it.effect == AccessAction.ALLOW })
                    builder.append(" deny=")
                    builder.append(block.accessRules.count { it.effect == AccessAction.DENY })
                    builder.append(" rates=")
                    builder.append(block.rateRules.size)
                    builder.append('\n')
                }
            }
            if (rules.resolvedCache.isNotEmpty()) {
                builder.append(" rule_cache:\n")
                for ((key, value) in rules.resolvedCache) {
                    builder.append("  - ")
                    builder.append(key.pkg)
                    builder.append(" ")
                    builder.append(key.api)
                    builder.append('.')
                    builder.append(key.method)
                    builder.append(" env=")
                    builder.append(key.env)
                    builder.append(" type=")
                    builder.append(key.type)
                    builder.append(" -> ")
                    // A resolved entry with no block is printed as "[dynamic/default]".
                    builder.append(value.block?.name ?: "[dynamic/default]")
                    builder.append(" candidates=")
                    builder.append(value.methodScopedAccess.size)
                    builder.append('\n')
                }
            }
            if (rules.rateCounters.isNotEmpty()) {
                // Read once so that every counter's remaining time is measured from the same
                // instant.
                val now = SystemClock.elapsedRealtime()
                builder.append(" rate_cache:\n")
                for ((key, until) in rules.rateCounters) {
                    var remaining = until.toLong() - now
                    // Counter values are used as elapsedRealtime deadlines in milliseconds, and
                    // past deadlines clamp to 0. For example, 1500 ms left gives (1500+999)/1000 =
                    // 2 and prints "2s".
                    if (remaining < 0L) {
                        remaining = 0L
                    }
                    builder.append("  - ")
                    builder.append(key.pkg)
                    builder.append(" ")
                    builder.append(key.api)
                    builder.append('.')
                    builder.append(key.method)
                    builder.append(" wait=")
                    // Remaining time rounded up to whole seconds.
                    builder.append((remaining + 999) / 1000)
                    builder.append("s")
                    builder.append('\n')
                }
            }
            return builder.toString()
        }
    }

    /**
     * Returns the rules' decision for one call. The only side effect is that
     * callerPackageSignatures is updated from the result.
     */
    fun checkAccess(
        api: String,
        method: String,
        callerPkg: String,
        params: Map<String, Any?>
    ): CheckResult {
        // Refused at once, without waiting for initialization or looking up a signature.
        if (callerPkg.isEmpty()) {
            return CheckResult(false, DecisionReason.NO_MATCHING_BLOCK, "Empty caller package")
        }

        // Waits at most 4 seconds; after a timeout the check goes on with whatever
        // allowedSignatures holds, which is empty until didInit runs.
        ready.block(4000 /*ms*/)

        // The uid of the process making the current binder call, so the claimed package is
        // verified against the real caller.
        val callerUid = Binder.getCallingUid()
        val callerSignature = getCallerSignature(callerUid, callerPkg)
        // Null covers a package that is not under this uid, a package with no signers and a failed
        // lookup.
        if (callerSignature.isNullOrEmpty()) return CheckResult(false, DecisionReason.NO_MATCHING_BLOCK, "Failed to get caller signature")

        val isAllowedSignature = synchronized(lock) {
            // Stored signatures are trimmed the same way as callerSignature before comparing, so
            // formatting differences in stored entries do not cause a mismatch.
            allowedSignatures.any { entry -> entry.pkg == callerPkg && AccessController.trimSignatureText(entry.signature) == callerSignature }
        }

        return rules.checkAccess(
            api,
            method,
            callerPkg,
            callerSignature,
            params,
            isAllowedSignature
        ).also { r ->
            if (r.allowed) {
                // A permitted call clears any earlier record of the package, so the map only keeps
                // packages whose latest refusal is unresolved.
                synchronized(lock) {
                    callerPackageSignatures.remove(callerPkg)
                }
            } else {
                // Only refusals for lacking a matching block are recorded; other denials leave the
                // map as it was. A repeat refusal overwrites the entry with the newest signature.
                if (r.reason == DecisionReason.NO_MATCHING_BLOCK) {
                    synchronized(lock) {
                        callerPackageSignatures[callerPkg] = callerSignature
                    }
                }
            }
        }
    }

    /**
     * Drops the uid's cached signature, including a cached null, and the whole resolved rule
     * cache, so the next check reads the signature again and re-resolves rules.
     */
    fun clearCache(uid: Int) {
        synchronized(lock) {
            callerUidCache.remove(uid)
            rules.clearResolvedCache()
            Log.d(TAG, "clearCache: uid=$uid")
        }
    }

    /**
     * Dumps the raw rule text, then every parsed global rate limit, block, rule and per-block rate
     * limit with its source line number; unlike describeStatus it prints full signatures.
     */
    fun describeRules(): String {
        val rules = this.rules
        synchronized(rules.lock) {
            val builder = StringBuilder()
            builder.append("OpenApi raw rules [")
            builder.append(rules.source)
            builder.append("]:\n")
            builder.append(rules.rawText)
            builder.append('\n')
            builder.append("\nOpenApi parsed rules:\n")
            builder.append("global rate limits:\n")
            if (rules.parsed.globalRateRules.isEmpty()) {
                builder.append("  (empty)\n")
            } else {
                for (rateLimit in rules.parsed.globalRateRules) {
                    builder.append("  - ")
                    builder.append(rateLimit.target)
                    builder.append(" ")
                    builder.append(rateLimit.seconds)
                    builder.append("s")
                    builder.append(" @")
                    builder.append(rateLimit.lineNo)
                    builder.append('\n')
                }
            }
            builder.append("blocks:\n")
            if (rules.parsed.blocks.isEmpty()) {
                builder.append("  (empty)\n")
            } else {
                for (block in rules.parsed.blocks) {
                    builder.append("  > ")
                    builder.append(block.name)
                    builder.append(" pkg=")
                    builder.append(block.pkg)
                    builder.append(" signature=")
                    builder.append(block.signature)
                    if (block.env != null) {
                        builder.append(" env=")
                        builder.append(block.env)
                    }
                    if (block.type != null) {
                        builder.append(" type=")
                        builder.append(block.type)
                    }
                    builder.append(" @")
                    builder.append(block.lineNo)
                    builder.append('\n')
                    for (rule in block.accessRules) {
                        builder.append("    ")
                        // Locale.US keeps the lowercased effect name independent of the device
                        // locale.
                        builder.append(rule.effect.name.lowercase(Locale.US))
                        builder.append(' ')
                        builder.append(rule.target)
                        if (rule.conditions.isNotEmpty()) {
                            // Conditions print in map order, for example "(a=1, b=2)" for a=1 and
                            // b=2.
                            builder.append(rule.conditions.entries.joinToString(prefix = "(", postfix = ")") { (key, value) -> "$key=$value" })
                        }
                        builder.append(" @")
                        builder.append(rule.lineNo)
                        builder.append('\n')
                    }
                    for (rateLimit in block.rateRules) {
                        builder.append("    ratelimit ")
                        builder.append(rateLimit.target)
                        builder.append(' ')
                        builder.append(rateLimit.seconds)
                        builder.append("s")
                        builder.append(" @")
                        builder.append(rateLimit.lineNo)
                        builder.append('\n')
                    }
                }
            }
            return builder.toString()
        }
    }

    /**
     * Returns the trimmed SHA-256 certificate text for pkg, or null. Results are cached by uid
     * alone, so the first package looked up for a uid decides the cached value.
     */
    fun getCallerSignature(uid: Int, pkg: String): String? {
        // The package must belong to the uid it is looked up for.
        if (!isPackageOfUid(uid, pkg)) {
            Log.w(TAG, "getCallerSignature: pkg=$pkg does not belong to uid=$uid")
            // This null is returned before the cache is touched and is never stored, so a wrong
            // package name does not affect later lookups for the uid.
            return null
        }

        // Check for a cached signature for the uid.
        synchronized(lock) {
            // containsKey tells a cached null apart from a uid that has never been looked up.
            if (callerUidCache.containsKey(uid)) {
                return callerUidCache[uid]
            }
        }

        // Read the value and cache it on miss, null included.
        return getSignatureSha256(pkg).let { signature ->
            if (signature != null) AccessController.trimSignatureText(signature)
            else null
        }.also { signature ->
            synchronized(lock) {
                callerUidCache[uid] = signature
            }
        }
    }

    /**
     * An unknown uid yields a null array and therefore false.
     */
    private fun isPackageOfUid(uid: Int, pkg: String): Boolean =
        packageManager.getPackagesForUid(uid)?.contains(pkg) == true

    fun getCallerPackageSignatures(): HashMap<String, String> {
        synchronized(lock) {
            // Returns a copy, so callers can iterate it without holding the lock.
            return HashMap(callerPackageSignatures)
        }
    }

    // Only the first signer is hashed.
    fun getSignatureSha256(pkg: String): String? = try {
        // From API 28 the signers come from signingInfo.apkContentsSigners; older releases use the
        // deprecated signatures field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageManager.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures
        }?.takeIf { it.isNotEmpty() }?.let {
            // The 32 digest bytes become uppercase hex pairs joined by ":", for example 0x0A and
            // 0xFF giving "0A:FF", 95 characters in all.
            MessageDigest.getInstance("SHA-256").digest(it[0].toByteArray()).joinToString(":", transform = { byte -> "%02X".format(byte) } )
        }
    } catch (e: Exception) {
        // Any failure, such as an unknown package name, is logged and turned into null.
        Log.e(TAG, "getSignatureSha256 failed: pkg=$pkg", e)
        null
    }

    /** The stored allowed signatures are loaded; checks wait for this (ready). */
    fun didInit(entries: List<AllowedEntry>?, error: Throwable?) {
        // A load error is only logged; non-null entries are still applied and ready is still
        // opened.
        if (error != null) {
            Log.e(TAG, "load openapi_allowed_signatures failed", error)
        }
        synchronized(lock) {
            // A null list keeps the current entries, while a non-null list replaces them all with
            // normalized copies.
            if (entries != null) {
                allowedSignatures.clear()
                allowedSignatures.addAll(entries.map { it.normalize() })
            }
        }
        // Opened in every case, so waiting checks resume even when loading failed.
        ready.open()
    }

    fun saveAllowedSignatures() {
        // The list is copied under the lock, and the store is written after the lock is released.
        store.save(
            "openapi_allowed_signatures",
            store.codecFor(ParcelDecoder.listSerializer(AllowedEntry.serializer())),
            synchronized(lock) { ArrayList(allowedSignatures) }
        )
    }

    companion object {
        private const val TAG = "OpenApiAccess"
        /**
         * Built when the companion object is first used; construction reads the app context from
         * AppGlobals, so that context must be available by then.
         */
        val instance: OpenApiAccess = OpenApiAccess()
    }
}
