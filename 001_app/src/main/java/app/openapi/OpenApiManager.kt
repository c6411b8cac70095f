/*
 * Singleton module that owns the per-domain OpenAPI modules and their binders, the list of enabled
 * remote shells, and startup of rules, allowed signatures and the bundled open module. init parses
 * the rule asset into OpenApiAccess's rule store and falls back to built-in rate limits. It then
 * starts loads of the allowed signatures and the shell list, and posts the module install check to
 * the work scope. Modules are created lazily and cached under the binderCache monitor. Each change
 * to enabledShells is saved to configStore and pushed to debug clients by syncShells.
 */
package app.openapi

import android.os.IBinder
import android.util.Log
import androidx.collection.valueIterator
import app.binding.BoundFunction
import app.binding.ParcelDecoder
import app.job.FunctionTask
import app.pkg2.ServiceHolder
import app.data.ApkInfo
import app.netcore2.ReferenceInvoker
import app.pkg3.PackageInstaller
import app.profile.install.MultiDispatcher
import dorsazo.client.KeyValueStore as Stores
import openbridge.ipc.ShellCallbackProxy
import app.runtime.AppGlobals
import app.runtime.BaseModule
import java.io.File
import java.io.IOException
import java.io.InputStreamReader

object OpenApiManager : BaseModule() {

    /**
     * Guarded by its own monitor. enableShell keeps at most one entry per domain, while didInit
     * takes the stored list as it is.
     */
    val enabledShells = ArrayList<EnableShell>()

    /**
     * Returns null for a null, empty or unknown domain. On first use it creates the module and
     * caches both binder and module inside one locked block, so concurrent callers share one
     * instance.
     */
    fun getBinder(domain: String?): IBinder? {
        if (domain.isNullOrEmpty()) return null
        synchronized(binderCache) {
            val binder = binderCache[domain]
            if (binder != null) {
                return binder
            }
            val module = createModule(domain)
            if (module == null) {
                if (ParcelDecoder.isLogEnabled()) {
                    ParcelDecoder.logWarn("OpenApi", null, "OpenApi~ Can't init module $domain", null)
                }
                return null
            }
            val newBinder = module.createBinder()
            binderCache[domain] = newBinder
            moduleCache[domain] = module
            return newBinder
        }
    }

    /**
     * Same lazy creation for "debug", returning the module instead of its binder.
     */
    fun getLocalModule(): OpenApiBase? {
        return synchronized(binderCache) {
            if (binderCache["debug"] == null) {
                val module = createModule("debug")
                if (module == null) {
                    if (ParcelDecoder.isLogEnabled()) {
                        ParcelDecoder.logWarn("OpenApi", null, "OpenApi~ Can't init module debug", null)
                    }
                    return@synchronized null
                }
                binderCache["debug"] = module.createBinder()
                moduleCache["debug"] = module
                return@synchronized module
            } else {
                // Both maps are filled in the same locked block, so a cached debug binder means a
                // cached debug module.
                moduleCache["debug"] as OpenApiBase
            }
        }
    }

    /**
     * Returns true only when the list changed. For example, with stm -> com.a stored, (com.b, stm)
     * replaces it and returns true, while (com.a, stm) returns false and saves nothing.
     */
    fun enableShell(pkg: String, domain: String): Boolean {
        var changed = false
        if (pkg.isNotEmpty() && domain.isNotEmpty()) {
            synchronized(enabledShells) {
                val index = enabledShells.indexOfFirst { it.domain == domain }
                if (index >= 0) {
                    if (enabledShells[index].pkg != pkg) {
                        enabledShells[index] = EnableShell(pkg, domain)
                        changed = true
                    }
                } else {
                    enabledShells.add(EnableShell(pkg, domain))
                    changed = true
                }
            }
            if (changed) {
                // The copy is saved outside the lock, then connected clients are updated.
                val snapshot = copyShells()
                val serializer = ParcelDecoder.listSerializer(EnableShell.serializer())
                configStore.save("openapi_enable_shells", configStore.adapter(serializer), snapshot)
                syncShells()
            }
        }
        return changed
    }

    val instance: OpenApiManager
        get() = this

    /** The open module version the assets carry (open_N.apk), -1 for none. */
    fun requiredVersion(): Int = assetsVersion()

    /**
     * Work loop. Returns the bundled open module to install (extracted to files/open_N.apk) when
     * the installed one is missing or older, else null.
     */
    fun makeSureModuleInstalled(): ApkInfo? =
        ReferenceInvoker(0, this, OpenApiManager::class.java, "makeSureModuleInstalled",
            "makeSureModuleInstalled()Lapp/data/ApkInfo;", 0, 13).invoke() as ApkInfo?

    /** Installs the extracted open module; without one (or on error) the module is ready now. */
    fun didGotInstallInfo(apk: ApkInfo?, error: Throwable?) {
        // Errors are only logged; a null apk then marks the module ready immediately.
        if (error != null) {
            Log.e("OpenApi", "makeSureModuleInstalled failed", error)
        }
        if (apk == null) {
            markReady()
            return
        }
        PackageInstaller(apk, MultiDispatcher(20, apk)).start()
    }

    /** The stored enabled shells are loaded. */
    fun didInit(shells: List<EnableShell>?, error: Throwable?) {
        // A null list, on failure or with nothing stored, keeps the current shells; syncShells
        // runs in every case.
        if (error != null) {
            Log.e("OpenApi", "load openapi_enable_shells failed", error)
        }
        if (shells != null) {
            synchronized(enabledShells) {
                enabledShells.clear()
                enabledShells.addAll(shells)
            }
        }
        syncShells()
    }

    fun markReady() {
        // The isInited check makes repeat calls do nothing, so the log line appears once.
        if (!isInited()) {
            markInited()
            if (ParcelDecoder.isLogEnabled()) {
                ParcelDecoder.logInfo("app", null, "OpenApi~ inited...", null)
            }
        }
    }

    /**
     * Returns the largest N among root assets named open_N.apk. For example, open_3.apk,
     * open_12.apk and open_x.apk give 12. No match, an empty listing or an IOException gives -1. A
     * name like open_.apk fails toInt and is skipped.
     */
    fun assetsVersion(): Int {
        val assets = AppGlobals.getAppContext().assets
        try {
            var bestVersion = -1
            val fileNames = assets.list("")
            if (fileNames != null && fileNames.size != 0) {
                for (fileName in fileNames) {
                    if (!fileName.startsWith("open_")) {
                        continue
                    }
                    if (!fileName.endsWith(".apk")) {
                        continue
                    }
                    try {
                        val versionStr = fileName.substring("open_".length, fileName.length - ".apk".length)
                        val version = versionStr.toInt()
                        if (version > bestVersion) {
                            bestVersion = version
                        }
                    } catch (e: NumberFormatException) {
                    }
                }
                return bestVersion
            }
            return -1
        } catch (e: IOException) {
            return -1
        }
    }

    /**
     * Only "debug" and "system" produce a module, and each gets onServiceCreated with the app
     * context before the caller caches it.
     */
    fun createModule(domain: String): OpenApiBase? {
        val module: OpenApiBase? = when (domain) {
            "debug" -> DebugOpenApi()
            "system" -> ServiceApi("system")
            else -> null
        }
        module?.onServiceCreated(context)
        return module
    }

    override fun init() {
        val access = OpenApiAccess.instance
        val ruleStore = access.rules
        val assetText: String? = try {
            AppGlobals.getAppContext().assets.open("openapi.rules").use { stream ->
                InputStreamReader(stream, Charsets.UTF_8).readText()
            }
        } catch (e: Throwable) {
            Log.e("OpenApiRules", "read openapi.rules failed, using fallback", e)
            null
        }
        // Built-in rules used when the asset is missing or cannot be parsed
        var ruleText = assetText ?: "\nratelimit system.dumpCpuInfo 180;\nratelimit system.dumpMemInfo 180;\n".trim()
        var source = if (assetText == null) "fallback" else "assets/openapi.rules"
        var parseError: String? = null
        // If the asset text fails to parse, the built-in text is parsed instead and source records
        // that. An error while parsing that fallback propagates out of init.
        val parsed = try {
            RuleParser(ruleText).parse()
        } catch (e: Throwable) {
            Log.e("OpenApiRules", "parse openapi.rules failed, using fallback", e)
            parseError = e.message
            ruleText = "\nratelimit system.dumpCpuInfo 180;\nratelimit system.dumpMemInfo 180;\n".trim()
            val fallback = RuleParser(ruleText).parse()
            source = "fallback-after-parse-error"
            fallback
        }
        // All fields are published together under the store lock. Bumping generation and clearing
        // the resolved cache and rate counters drops everything derived from earlier rules.
        synchronized(ruleStore.lock) {
            ruleStore.rawText = ruleText
            ruleStore.source = source
            ruleStore.parseError = parseError
            ruleStore.parsed = parsed
            ruleStore.generation++
            ruleStore.resolvedCache.clear()
            ruleStore.rateCounters.clear()
        }
        val allowedStore = access.store
        // These loads finish through callbacks: allowed signatures go to access.didInit, and
        // shells to didInit here.
        allowedStore.load(
            "openapi_allowed_signatures",
            allowedStore.adapter(ParcelDecoder.listSerializer(AllowedEntry.serializer())),
            BoundFunction(access::didInit, null, null, 1)
        )
        // The install check runs on the work scope, and its result or error goes to
        // didGotInstallInfo.
        AppGlobals.getWorkScope().post(
            FunctionTask(::makeSureModuleInstalled).withCallback(::didGotInstallInfo)
        )
        configStore.load(
            "openapi_enable_shells",
            configStore.adapter(ParcelDecoder.listSerializer(EnableShell.serializer())),
            BoundFunction(::didInit, null, null, 1)
        )
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate or save it without holding the
     * monitor.
     */
    fun copyShells(): ArrayList<EnableShell> {
        synchronized(enabledShells) {
            return ArrayList(enabledShells)
        }
    }

    /**
     * For each connected debug client, the first shell with the client's package decides its
     * state. Only clients whose enabled flag disagrees are changed and told through
     * setCallbackState, and exceptions from that call are ignored. For example, a disabled com.a
     * client with com.a -> stm configured becomes enabled with domain stm.
     */
    fun syncShells() {
        val module = getLocalModule() as DebugOpenApi? ?: return
        val currentShells = copyShells()
        synchronized(module.clients) {
            for (client in module.clients.valueIterator()) {
                val shell = currentShells.firstOrNull { it.pkg == client.pkg }
                if (client.enabled != (shell != null)) {
                    if (shell == null) {
                        client.domain = ""
                        client.enabled = false
                    } else {
                        client.domain = shell.domain
                        client.enabled = true
                    }
                    try {
                        (client.bridge.target as ShellCallbackProxy).setCallbackState(client.domain, client.enabled)
                    } catch (e: Throwable) {
                    }
                }
            }
        }
    }

    val context = AppGlobals.getAppContext()
    val binderCache = HashMap<String, IBinder>()
    val moduleCache = HashMap<String, OpenApiBase>()
    val builtinShells = mapOf(Pair("com.yum.atm", "stm"))
    val logFile = ServiceHolder(File(context.filesDir, "log_open_api.txt"), 5242880)
    /**
     * Holds the persisted shell list under "openapi_enable_shells".
     */
    val configStore = Stores.defaultStore()
}
