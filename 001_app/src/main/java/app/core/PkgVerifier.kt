/*
 * Runs package verification as a module. At init it wires the shared verifier state to a
 * dispatcher and a main-thread handler, forces the platform verifier settings in Settings.Global
 * to fixed values while watching them, and loads past verification records. checkTrustMethod picks
 * the label, if any, under which an install is trusted. reportVerifyResult answers the platform
 * and appends the outcome to a bounded list persisted under verify_records. applySettings runs
 * again when the service proxy becomes ready and whenever the trust env changes.
 */
package app.core

import android.content.ContentResolver
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.RemoteException
import android.os.SystemProperties
import android.provider.Settings
import app.runtime.AppGlobals
import app.runtime.BaseModule
import app.command.CommandRegistry
import app.profile.install.MultiDispatcher
import app.bridge.ServiceFactory
import app.instances.Instances
import app.observer.SettingsChangeObserver
import dorsazo.client.KeyValueStore
import adb.WorkerHandler as CallbackHandler
import adb.HomeResolver
import adb.ServiceProxy
import adb.SettingsModule as SettingsWriter
import adb.ServiceProxy as SystemServiceClient
import app.binding.BoundFunction
import app.binding.ParcelDecoder
import app.pkg3.PackageAccess
import com.umeng.analytics.MobclickAgent
import kotlinx.serialization.builtins.ListSerializer
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

class PkgVerifier : BaseModule(), PackageAccess {

    /**
     * Copied from the shared verifier state in init; while false, applySettings only removes its
     * observer and leaves the settings alone.
     */
    var verifyEnabled = false
    val contentResolver: ContentResolver = AppGlobals.getAppContext().getContentResolver()
    var settingsObserver: SettingsChangeObserver? = null
    /**
     * Packages that checkTrustMethod labels server-allow; changed through isTrusted and isBlocked.
     */
    val allowedPkgs = HashSet<String>()
    /**
     * Names that make checkTrustMethod return force for the one package it treats specially;
     * filled by isAllowed.
     */
    val allowEnvs = HashSet<String>()
    val settingsWriter = SettingsWriter.getInstance()
    val recordStore: KeyValueStore = Instances.keyValueStore()
    /**
     * In-memory copy of the stored records, oldest first, written back whole on every
     * reportVerifyResult.
     */
    val recordsCache = ArrayList<VerfiyRecord>()
    val pendingRecords = ArrayList<VerfiyRecord>()
    val extraPkgs = HashSet<String>()

    /**
     * Applies action to extraPkgs and returns that same set. Clear empties it, add and remove use
     * pkg and ignore a null pkg, and any other action, null included, leaves the set unchanged.
     */
    fun collectPackages(action: String?, pkg: String?): HashSet<String> {
        if (action == "clear") {
            extraPkgs.clear()
        } else if (action == "add") {
            if (pkg != null) {
                extraPkgs.add(pkg)
            }
        } else if (action == "remove") {
            if (pkg != null) {
                extraPkgs.remove(pkg)
            }
        }
        return extraPkgs
    }

    override fun isAllowed(allowEnv: String): Boolean {
        return this.allowEnvs.add(allowEnv)
    }

    fun isBlocked(pkg: String): Boolean {
        return this.allowedPkgs.remove(pkg)
    }

    fun isTrusted(pkg: String): Boolean {
        return this.allowedPkgs.add(pkg)
    }

    override fun isEnabled(): Boolean {
        return verifyEnabled
    }

    // PackageAccess under its own names.
    override fun getPackages(str: String?, str2: String?): HashSet<*> = collectPackages(str, str2)

    override fun isDenied(str: String?): Boolean = isBlocked(str ?: "")

    override fun isProtected(str: String?): Boolean = isTrusted(str ?: "")

    companion object {
        val LOG_SINK: Lazy<Any?> = lazy(ServiceFactory(13))

        /** The platform package verifier's state (lantatec PackageVerifier kind 1): callback, handler, listener. */
        @JvmField
        val verifierState = app.lantatec.PackageVerifier(0.toByte(), 1)

        /** The module instance (ServiceFactory 13). */
        @JvmStatic
        val instance: PkgVerifier
            get() = LOG_SINK.value as PkgVerifier
        // True only when ro.config.devicetype equals Android exactly, compared case-sensitively;
        // evaluated once when the companion loads.
        val isDevDevice = SystemProperties.get("ro.config.devicetype").equals("Android")

        // A directory yields the first regular file ending in .apk, in listFiles order, which is
        // not sorted; a plain file is opened as is. A null path, a path that does not exist, or a
        // directory with no .apk gives null.
        @Throws(FileNotFoundException::class)
        fun openApkFile(file: String?): ParcelFileDescriptor? {
            if (file != null) {
                val d = File(file)
                if (d.isDirectory) {
                    val files = d.listFiles()
                    if (files != null && files.isNotEmpty()) {
                        for (f in files) {
                            if (f.isFile && f.getName().endsWith(".apk")) {
                                // 268435456 = ParcelFileDescriptor.MODE_READ_ONLY
                                return ParcelFileDescriptor.open(f, 268435456)
                            }
                        }
                    }
                } else if (d.isFile) {
                    return ParcelFileDescriptor.open(d, 268435456)
                }
            }
            return null
        }

        val PACKAGE_INSTALLERS = arrayOf(
            "com.android.packageinstaller"
        )

        // A descriptor already passed in the intent extra wins. Otherwise only a file: data URI is
        // opened, so content: or missing data gives null, and an IOException while opening is
        // logged and also yields null.
        fun openVerificationPfd(intent: Intent): ParcelFileDescriptor? {
            var pfd = intent.getParcelableExtra<ParcelFileDescriptor>("ashy.earl.extra.VERIFICATION_PFD")
            if (pfd != null) {
                return pfd
            }
            val data = intent.getData()
            if (data != null && data.getScheme() == "file") {
                try {
                    return openApkFile(data.getPath())
                } catch (e: IOException) {
                    val s = "openApkPfd failed: $e"
                    if (ParcelDecoder.isLogEnabled()) {
                        ParcelDecoder.logVerbose("PkgVerifier", null, s, null)
                    }
                }
            }
            return null
        }
    }

    /**
     * Returns the label of the first rule that trusts the install, or null. For any package but
     * the literal compared here, the order is allowedPkgs, then a non-empty trust-env token, then
     * dev device. For that package only allowEnvs by name and then the token apply, so dev-device
     * never does. Example: an unlisted package on a dev device with no token gives dev-device.
     */
    fun checkTrustMethod(pkg: String, name: String): String? {
        if (pkg != "com.dorsazo.server") {
            if (allowedPkgs.contains(pkg)) {
                return "server-allow"
            }
            if (Instances.trustEnvManager().tokenInfo.length > 0) {
                return "trust-env"
            }
            return if (isDevDevice) "dev-device" else null
        }
        if (this.allowEnvs.contains(name)) {
            return "force"
        }
        return if (Instances.trustEnvManager().tokenInfo.length > 0) "trust-env" else null
    }

    val serviceCallback = MultiDispatcher(10, this)
    /** Re-applies the verifier settings when the trust env changes. */
    val policyListener = Runnable { applySettings() }

    override fun init() {
        val verifier = verifierState
        val callback = serviceCallback
        val state = verifier
        // Callback and handler are replaced together under the state's lock, and the old handler's
        // queued messages are cleared so none runs after the swap.
        synchronized(state) {
            state.state = callback
            val handler = state.handler as CallbackHandler?
            handler?.removeCallbacksAndMessages(null)
            state.handler = CallbackHandler(Looper.getMainLooper(), state)
        }
        state.updateListener()
        // Registering needs the package module: before the shell connects it fails, so it is tried
        // again once connected (a registered listener is kept).
        ServiceProxy.onReady { state.updateListener() }
        // applySettings below depends on this flag, so it must be set before the first call.
        verifyEnabled = verifier.enabled
        val s = "init, enabled: $verifyEnabled"
        if (ParcelDecoder.isLogEnabled()) {
            ParcelDecoder.logWarning("PkgVerifier", null, s, null)
        }

        // Applied now and again when the service proxy reports ready; repeating is harmless
        // because applySettings writes only the values that differ.
        ServiceProxy.onReady {
            applySettings()
        }
        applySettings()

        val keyStore = recordStore
        // Loading is asynchronous and ends in didReadRecords; it reads the same key that
        // reportVerifyResult writes.
        keyStore.load("verify_records", keyStore.adapter(ListSerializer(VerfiyRecord.serializer())), BoundFunction(::didReadRecords, null, null, 1))

        CommandRegistry.instance.group("earl").register(ShellCommand())
        // installs through the server (console, open API, env switch) allow themselves here
        ServerState.packageAccess = this

        val trustEnv = Instances.trustEnvManager()
        val listener = policyListener
        trustEnv.listeners.add(listener)

        markInited()
    }

    private fun didReadRecords(it: List<VerfiyRecord>?, t: Throwable?) {
        t?.printStackTrace()
        if (it != null) {
            // Stored records go before any recorded since start.
            recordsCache.addAll(0, it)
        }
    }

    /**
     * When enabled, forces package_verifier_enable to 1 on SDK 29 and below, verifier_timeout to
     * 30000, verifier_default_response to -1, verifier_setting_visible to 0 and
     * verifier_verify_adb_installs to 1. Each value is read, written through settingsWriter only
     * if it differs, then read back, so the log shows what the system actually holds.
     */
    fun applySettings() {
        val observer = settingsObserver
        if (!verifyEnabled) {
            if (observer != null) {
                contentResolver.unregisterContentObserver(observer)
                settingsObserver = null
            }
            return
        }
        val sdkInt = Build.VERSION.SDK_INT
        if (observer == null) {
            val newObserver = SettingsChangeObserver(this)
            val resolver = contentResolver
            resolver.registerContentObserver(Settings.Global.getUriFor("verifier_timeout"),
                    false, newObserver)
            resolver.registerContentObserver(Settings.Global.getUriFor("verifier_default_response"),
                    false, newObserver)
            resolver.registerContentObserver(Settings.Global.getUriFor("verifier_setting_visible"),
                    false, newObserver)
            resolver.registerContentObserver(Settings.Global.getUriFor("verifier_verify_adb_installs"),
                    false, newObserver)
            // package_verifier_enable is watched and forced only on SDK 29 and below; above that,
            // enable is logged as 1 without being read.
            if (sdkInt <= 29) {
                resolver.registerContentObserver(Settings.Global.getUriFor("package_verifier_enable"),
                        false, newObserver)
            }
            settingsObserver = newObserver
        }
        // Force the verifier settings to the wanted values and read them back
        val writer = settingsWriter
        val enable = if (sdkInt <= 29) {
          Settings.Global.getInt(contentResolver, "package_verifier_enable", 0).let { current ->
                if (current != 1) {
                    writer.putSetting(3, "package_verifier_enable", "1")
                    Settings.Global.getInt(contentResolver, "package_verifier_enable", 0)
                } else {
                    current
                }
            }
        } else {
            1
        }
        // Same pattern: a stored timeout of 60000 triggers a write of 30000 and a fresh read,
        // while 30000 is kept without writing.
        val current = Settings.Global.getInt(contentResolver, "verifier_timeout", 0).let { current ->
            if (current != 30000) {
                writer.putSetting(3, "verifier_timeout", "30000")
                Settings.Global.getInt(contentResolver, "verifier_timeout", 0)
            } else {
                current
            }
        }
        val current2 = Settings.Global.getInt(contentResolver, "verifier_default_response", 0).let { current ->
            if (current != -1) {
                writer.putSetting(3, "verifier_default_response", "-1")
                Settings.Global.getInt(contentResolver, "verifier_default_response", 0)
            } else {
                current
            }
        }
        val current3 = Settings.Global.getInt(contentResolver, "verifier_setting_visible", 1).let { current ->
            if (current != 0) {
                writer.putSetting(3, "verifier_setting_visible", "0")
                Settings.Global.getInt(contentResolver, "verifier_setting_visible", 1)
            } else {
                current
            }
        }
        val current4 = Settings.Global.getInt(contentResolver, "verifier_verify_adb_installs", 0).let { current ->
            if (current != 1) {
                writer.putSetting(3, "verifier_verify_adb_installs", "1")
                Settings.Global.getInt(contentResolver, "verifier_verify_adb_installs", 0)
            } else {
                current
            }
        }
        // Only -1 and 1 have names; any other value read is logged as unknown-N, so 0 becomes
        // unknown-0.
        val defaultResponse = when(current2) {
            -1 -> { "reject" }
            1 -> { "allow" }
            else -> { "unknown-$current2" }
        }
        val sb = StringBuilder()
        sb.append("updateSettings, enable: ")
        sb.append(enable)
        sb.append(", defaultResponse: ")
        sb.append(defaultResponse)
        sb.append(", visible:")
        sb.append(current3)
        sb.append(", timeout:")
        sb.append(current)
        sb.append("ms, verifyAdbInstall:")
        sb.append(current4)
        val s = sb.toString()
        if (ParcelDecoder.isLogEnabled()) {
            ParcelDecoder.logWarning("PkgVerifier", null, s, null)
        }
    }

    /**
     * Answers the pending verification, then records, reports and persists the result. The record
     * is kept even when no answer was sent because the package manager is missing, the version
     * check fails or a RemoteException occurs.
     */
    fun reportVerifyResult(allow: Boolean, verificationId: Int, pkg: String, flags: Int, info: String) {
        // The answer goes to the platform's verifier (PackageManager.VERIFICATION_ALLOW/REJECT).
        if (allow) {
            val remote = AppGlobals.getAppContext().packageManager
            if (remote != null && SystemServiceClient.isVersionAtLeast(114)) {
                try {
                    remote.verifyPendingInstall(verificationId, 1)
                } catch (e: RemoteException) {
                }
            }
        } else {
            val remote = AppGlobals.getAppContext().packageManager
            if (remote != null && SystemServiceClient.isVersionAtLeast(114)) {
                try {
                    remote.verifyPendingInstall(verificationId, -1)
                } catch (e: RemoteException) {
                }
            }
        }

        val record = VerfiyRecord(System.currentTimeMillis(), pkg, allow, flags, info)
        val cache = recordsCache
        cache.add(record)

        // The type is the part of info before the first slash, or unknown when info has no slash:
        // adb/shell gives adb, manual gives unknown.
        val s2 = info.substringBefore('/', "unknown")
        val s3 = if (allow) "allow" else "reject"
        // The analytics event is sent only from the process whose name matches this literal; other
        // processes still record and persist.
        if (AppGlobals.getProcessName() == "com.dorsazo.server") {
            val s4 = "Umeng~ reportLantaTec, pkg: $pkg"
            if (ParcelDecoder.isLogEnabled()) {
                ParcelDecoder.logReport("report", s4)
            }
            MobclickAgent.onEvent(
                AppGlobals.getAppContext(),
                "sys_pkg_verify",
                mapOf(Pair("pkg", pkg), Pair("type", s2), Pair("policy", s3))
            )
        }

        // Trimming starts at 50 records and removes the oldest until fewer than 45 remain, so 50
        // records leave 44.
        if (cache.size >= 50) {
            // Drop extra records in cache
            val keep = 45
            while (cache.size >= keep) {
                cache.removeAt(0)
            }
        }

        val keyStore = recordStore
        val adapter = keyStore.adapter(ListSerializer(VerfiyRecord.serializer()))
        // The whole list is written on each call, replacing what init loaded under the same key.
        keyStore.write("verify_records", adapter, cache)
    }
}
