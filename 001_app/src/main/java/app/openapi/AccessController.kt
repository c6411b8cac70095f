/*
 * Decides whether a caller package and signature may call a class and method. checkAccess derives
 * env and type, gets the matching rules through a cache, applies the access rules and then a rate
 * limit. The cache and the rate counters are shared maps guarded by lock.
 */
package app.openapi

import android.os.SystemClock
import android.os.SystemProperties

import app.core.ServerState
import app.util4.ByteUtils

object AccessController {
    /**
     * Guards resolvedCache and rateCounters; when checkAccess calls resolveRules, parsed is also
     * read under it.
     */
    val lock = Any()

    /**
     * Part of every cache key, so changing it makes older cached matches unreachable, though they
     * stay in the map until clearResolvedCache.
     */
    var generation: Int = 0
    var source: String = "not loaded"
    var rawText: String = ""
    var parseError: String? = null

    /**
     * Starts empty, so no block matches and checkAccess falls back to defaultAllow with no rate
     * limit.
     */
    var parsed: RuleSet = RuleSet(emptyList(), emptyList())
    val resolvedCache = LinkedHashMap<MethodCacheKey, MethodMatch>()
    /**
     * Maps a caller package, class and method to the elapsed-realtime millisecond before which
     * further calls are refused.
     */
    val rateCounters = LinkedHashMap<RateKey, Long>()

    /** A signature in the form rules use: trimmed and upper case. */
    fun trimSignatureText(signature: String): String = signature.trim().uppercase(java.util.Locale.US)

    fun clearResolvedCache() {
        synchronized(lock) {
            resolvedCache.clear()
        }
    }

    fun resolveRules(
        targetPackage: String,
        signature: String,
        envInfo: EnvInfo2,
        className: String,
        methodName: String
    ): MethodMatch {
        // The first block in list order wins, and a null env or type on a block matches any value.
        val block = parsed.blocks.firstOrNull {
            it.pkg == targetPackage &&
                it.signature == signature &&
                (it.env == null || it.env == envInfo.env) &&
                (it.type == null || it.type == envInfo.type)
        }
        // Rule targets are matched with the class name as the first argument and the method name
        // as the second.
        val methodScopedAccess = block?.accessRules
            ?.filter { it.target.matches(className, methodName) }
            ?: emptyList()
        val methodScopedRate = block?.rateRules
            ?.filter { it.target.matches(className, methodName) }
            ?: emptyList()
        val globalRate = parsed.globalRateRules.filter {
            it.target.matches(className, methodName)
        }

        return MethodMatch(
            block = block,
            methodScopedAccess = methodScopedAccess,
            blockRateRules = methodScopedRate,
            globalRateRules = globalRate
        )
    }

    fun checkAccess(
        className: String,
        methodName: String,
        callerPackage: String,
        callerSignature: String,
        argMap: Map<String, Any?>,
        defaultAllow: Boolean
    ): CheckResult {
        val signature = trimSignatureText(callerSignature)
        val env = ServerState.serverToken.trim()
        val type = SystemProperties.get("persist.sys.screentype", "yum").trim()
        val envInfo = EnvInfo2(env, type)
        val methodKey = MethodCacheKey(callerPackage, signature, env, type, className, methodName, generation)
        val resolved = synchronized(lock) {
            resolvedCache[methodKey]
                ?: resolveRules(callerPackage, signature, envInfo, className, methodName)
                    .also { resolvedCache[methodKey] = it }
        }

        var allowed = defaultAllow
        if (resolved.block != null) {
            // With a matching block, only the first rule whose conditions all match decides
            allowed = false
            for (accessRule in resolved.methodScopedAccess) {
                // A rule with no conditions matches any arguments, and a condition key missing
                // from argMap matches only a null value.
                val matchedRule = accessRule.conditions.all { (k, v) -> argMap[k] == v }
                if (matchedRule) {
                    allowed = accessRule.effect == AccessAction.ALLOW
                    break
                }
            }
        }

        if (!allowed) {
            val reason = if (resolved.block == null) DecisionReason.NO_MATCHING_BLOCK else DecisionReason.ACCESS_DENIED
            val message = if (resolved.block == null) "No matching OpenAPI rule block" else "Permission denied by OpenAPI rule"
            return CheckResult(false, reason, message)
        }

        // Rate limiting runs only for allowed calls, so a denied call never starts a wait period.
        val rateLimitResult = checkRateLimit(callerPackage, className, methodName, resolved)
        if (!rateLimitResult.allowed) {
            return rateLimitResult
        }
        return CheckResult(true, DecisionReason.NONE, "allowed")
    }

    fun checkRateLimit(
        callerPackage: String,
        className: String,
        methodName: String,
        match: MethodMatch
    ): CheckResult {
        // A rate rule from the matched block takes precedence over a global one, and only the
        // first rule of each list counts.
        val blockRate = match.blockRateRules.firstOrNull()
        val globalRate = match.globalRateRules.firstOrNull()
        val selected = blockRate ?: globalRate ?: return CheckResult(true, DecisionReason.NONE, "allowed")

        val seconds = selected.seconds
        if (seconds <= 0L) {
            return CheckResult(true, DecisionReason.NONE, "allowed")
        }

        // The key holds no signature, env or type, so callers sharing a package share one counter
        // per method.
        val key = RateKey(callerPackage, className, methodName)
        val now = SystemClock.elapsedRealtime()
        synchronized(lock) {
            val last = rateCounters[key] ?: 0L
            if (last > now) {
                // Rounded up to whole seconds. With seconds = 5 and an allowed call at now =
                // 10000, the stored value is 15000, and a call at 12300 is refused with retryAfter
                // (2700 + 999) / 1000 = 3.
                val retryAfter = (last - now + 999) / 1000
                return CheckResult(
                    allowed = false,
                    reason = DecisionReason.RATE_LIMITED,
                    message = "Rate limited, retry after ${retryAfter}s"
                )
            }
            rateCounters[key] = now + seconds * 1000
        }
        return CheckResult(true, DecisionReason.NONE, "allowed")
    }
}
