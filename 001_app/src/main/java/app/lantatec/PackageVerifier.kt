/*
 * Decides whether Android package installs and updates may go ahead, and reports each decision
 * through a PkgVerifier delegate. It also builds a one-shot PLAIN credential message. The untyped
 * fields state, handler and payload mean different things on each path. For transform they hold
 * the authorization id string, the authentication id string and the password bytes. For the
 * verifier they hold the MultiDispatcher, the WorkerHandler and the PackageListener. Verifier
 * entry points called off the worker looper repost themselves as message 1 (verify) or 2 (enable)
 * and return at once. updateListener registers or drops the listener and then feeds the outcome
 * into setEnabled.
 */
package app.lantatec

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.os.RemoteException
import app.profile.install.MultiDispatcher
import app.core.BackgroundTask
import app.core.PkgInfo
import app.core.PkgVerifier
import app.core.ServerState
import app.core.TrustEnvManager
import app.runtime.AppGlobals
import app.binding.ParcelDecoder
import adb.HomeResolver
import adb.ValbeRenClient
import adb.PackageListener
import adb.ServiceProxy
import adb.WorkerHandler
import ipc.PackageManagerModule
import ipc.PackageManagerProxy
import ipc.ParcelFileInput
import app.util4.Helpers
import app.util6.ArrayUtils
import sorting.ActionBuilder
import app.util.StringFormat
import app.lang.LazyValue
import app.pkg2.AppUtils as StreamUtils
import security.Transform
import security.CauseException
import java.io.UnsupportedEncodingException
import java.util.concurrent.locks.ReentrantLock
import java.util.zip.ZipInputStream

/**
 * kind chooses what finalize does: only 0 wipes a leftover password, and the size constructor sets
 * it to 1; marker is not stored.
 */
class PackageVerifier(marker: Byte, @JvmField val kind: Int) : Transform {

    /**
     * On the transform path this marks the message as already produced, and on the verifier path
     * it holds the last enable value applied.
     */
    @JvmField
    var enabled = false
    @JvmField
    var state: Any? = null
    @JvmField
    var handler: Any? = null
    @JvmField
    var payload: Any? = null

    /**
     * Fills the shared fields with a lock and two arrays of size elements, so this instance is not
     * in the shape that transform or the verifier casts expect.
     */
    constructor(size: Int) : this(0, 1) {
        state = ReentrantLock()
        handler = LongArray(size)
        payload = BooleanArray(size)
    }

    /**
     * Always true, so callers may call transform at once without a challenge round.
     */
    override fun isReady(): Boolean {
        return true
    }

    // Builds the PLAIN message (authzid NUL authcid NUL password) and wipes the password afterwards.
    override fun transform(challenge: ByteArray): ByteArray {
        // One-shot: a second call throws, even if the first call failed partway after enabled was
        // set.
        return if (enabled) {
            throw IllegalStateException("PLAIN: authentication already completed")
        } else {
            enabled = true
            try {
                // A null state means there is no authorization id, so the message starts directly
                // with the first NUL separator.
                val authzBytes = if (state == null) null else (state as String).toByteArray(charset("UTF8"))
                val authnBytes = (handler as String).toByteArray(charset("UTF8"))
                // Size is password + authcid + two NUL separators + authzid; for example "a",
                // "bob" and a 4-byte password give 1 + 3 + 4 + 2 = 10 bytes.
                val message =
                    ByteArray((payload as ByteArray).size + authnBytes.size + 2 + (authzBytes?.size ?: 0))
                val length: Int
                if (authzBytes != null) {
                    System.arraycopy(authzBytes, 0, message, 0, authzBytes.size)
                    length = authzBytes.size + 0
                } else {
                    length = 0
                }
                // Tracing the 10-byte example: length is 1, so byte 1 is NUL, "bob" fills 2..4,
                // byte 5 is NUL, and the password fills 6..9.
                val authnStart = length + 1
                message[length] = 0
                System.arraycopy(authnBytes, 0, message, authnStart, authnBytes.size)
                val separator = authnStart + authnBytes.size
                message[separator] = 0
                val passwordStart = separator + 1
                val password = payload as ByteArray
                val passwordBytes = password
                System.arraycopy(password, 0, message, passwordStart, passwordBytes.size)
                // The password array is zeroed in place, so any other holder of the same array
                // reference sees zeros too. Dropping the reference afterwards leaves finalize
                // nothing to wipe.
                if (payload != null) {
                    val secret = payload as ByteArray
                    for (index in secret.indices) {
                        secret[index] = 0
                    }
                    payload = null
                }
                message
            } catch (e: UnsupportedEncodingException) {
                throw CauseException("PLAIN: Cannot get UTF-8 encoding of ids", e)
            }
        }
    }

    /**
     * Off the worker looper, the call becomes message 2 with arg1 set to 1 or 0, and it is applied
     * later on that looper.
     */
    fun setEnabled(enable: Boolean) {
        if (Looper.myLooper() != (handler as WorkerHandler).looper) {
            (handler as WorkerHandler).obtainMessage(2, if (enable) 1 else 0).sendToTarget()
            return
        }
        val multiDispatcher: MultiDispatcher?
        synchronized(this) {
            if (enabled == enable) {
                // A repeated value is a no-op, so the delegate is not reconfigured twice for the
                // same setting.
                return
            }
            enabled = enable
            multiDispatcher = state as MultiDispatcher?
        }
        // With no dispatcher, only the local flag changes.
        if (multiDispatcher != null) {
            val pkgVerifier = multiDispatcher.delegate as PkgVerifier
            // The delegate is touched only when its own flag differs. It then gets a
            // BackgroundTask queued until the client is connected, and its settings are reapplied
            // right away.
            if (pkgVerifier.verifyEnabled != enable) {
                pkgVerifier.verifyEnabled = enable
                val s = "enable changed: $enable"
                if (ParcelDecoder.hasLogger()) {
                    ParcelDecoder.logWarning("PkgVerifier", null, s, null)
                }
                ValbeRenClient.runWhenConnected(BackgroundTask(0, pkgVerifier))
                pkgVerifier.applySettings()
            }
        }
    }

    // Creates or drops the package listener depending on whether a dispatcher is set,
    // then hands it to the remote package manager.
    fun updateListener() {
        // A non-null state means a listener is wanted. With no state and no listener nothing
        // happens, and with a state and an existing listener nothing happens either. Otherwise the
        // listener is dropped or created, and the registration step below runs with the new value.
        val registered: Boolean
        synchronized(this) {
            if (state == null) {
                if (payload == null) {
                    return
                }
                payload = null
            } else if (payload != null) {
                return
            } else {
                payload = PackageListener(this)
            }
            // Registration needs the remote service to be present and at version 114 or later; a
            // RemoteException counts as not registered.
            val dispatcher = HomeResolver.getInstance().service as PackageManagerModule?
            registered = if (dispatcher == null || !ServiceProxy.isVersionAtLeast(114)) false else {
                try {
                    (dispatcher as PackageManagerProxy).registerCallback(payload as PackageListener?)
                } catch (e: RemoteException) {
                    false
                }
            }
            // A failed registration discards the listener, so the next updateListener call builds
            // and registers a fresh one.
            if (!registered) {
                payload = null
            }
        }
        // Runs outside the lock because setEnabled may repost itself to the worker looper or take
        // the lock itself.
        setEnabled(registered)
    }

    @Throws(Throwable::class)
    fun finalize() {
        when (kind) {
            0 -> if (payload != null) {
                val password = payload as ByteArray
                for (index in password.indices) {
                    password[index] = 0
                }
                payload = null
            }
            else -> {
                // Object.finalize() has nothing to do
            }
        }
    }

    companion object {
        @JvmStatic
        fun verifyPackage(pkgVerifier: PackageVerifier, intent: Intent?) {
            if (Looper.myLooper() != (pkgVerifier.handler as WorkerHandler).looper) {
                (pkgVerifier.handler as WorkerHandler).obtainMessage(1, intent).sendToTarget()
                return
            }
            val multiDispatcher: MultiDispatcher?
            synchronized(pkgVerifier) {
                multiDispatcher = pkgVerifier.state as MultiDispatcher?
            }
            if (multiDispatcher != null) {
                val s = "verify: $intent"
                if (ParcelDecoder.hasLogger()) {
                    ParcelDecoder.logWarning("PkgVerifier", null, s, null)
                }
                // Only install-verification intents are handled. Any other intent is logged and
                // leaves the temporary allow lists untouched.
                if (intent != null && "android.intent.action.PACKAGE_NEEDS_VERIFICATION" == intent.action) {
                    val verifier = multiDispatcher.delegate as PkgVerifier
                    val trustEnv = TrustEnvManager.getTrustEnvs()
                    val verificationId =
                        intent.getIntExtra("android.content.pm.extra.VERIFICATION_ID", -1)
                    // -1 is the default used when the id extra is missing; no result is reported,
                    // since there is nothing to answer.
                    if (verificationId == -1) {
                        if (ParcelDecoder.hasLogger()) {
                            ParcelDecoder.logVerbose(
                                "PkgVerifier",
                                null,
                                "verifyInstall ignored by verificationId == -1",
                                null
                            )
                        }
                    } else {
                        val installFlags =
                            intent.getIntExtra("android.content.pm.extra.VERIFICATION_INSTALL_FLAGS", 0)
                        val pkgName =
                            intent.getStringExtra("android.content.pm.extra.VERIFICATION_PACKAGE_NAME")
                        // With no package name the install is rejected, using an empty package
                        // name and the reason "no-pkg".
                        if (pkgName == null) {
                            verifier.reportVerifyResult(
                                false,
                                verificationId,
                                "",
                                installFlags,
                                "no-pkg"
                            )
                        } else {
                            // The long version code is preferred, and the int extra is read only
                            // when the long extra is absent or 0.
                            var newVersion = intent.getLongExtra(
                                "android.content.pm.extra.VERIFICATION_LONG_VERSION_CODE",
                                0L
                            )
                            if (newVersion == 0L) {
                                newVersion = intent.getIntExtra(
                                    "android.content.pm.extra.VERIFICATION_VERSION_CODE",
                                    0
                                ).toLong()
                            }
                            // The installer uid is used as origin; when it is 0, the
                            // originating-uid extra is used instead.
                            var originUid =
                                intent.getIntExtra("android.content.pm.extra.VERIFICATION_INSTALLER_UID", 0)
                            if (originUid == 0) {
                                originUid = intent.getIntExtra(Intent.EXTRA_ORIGINATING_UID, 0)
                            } else {
                                // The system and known installers install on behalf of the originating uid
                                val trustedInstaller = if (originUid == 1000) {
                                    true
                                } else {
                                    val packages = AppGlobals.getAppContext()
                                        .packageManager.getPackagesForUid(originUid)
                                    if (packages != null && packages.isNotEmpty()) {
                                        ArrayUtils.contains(
                                            PkgVerifier.PACKAGE_INSTALLERS,
                                            packages[0]
                                        )
                                    } else {
                                        false
                                    }
                                }
                                if (trustedInstaller) {
                                    val extraUid = intent.getIntExtra(Intent.EXTRA_ORIGINATING_UID, 0)
                                    if (extraUid != 0)
                                        originUid = extraUid
                                }
                            }
                            // A null reason means the package has no trust grant; "<empty>" is
                            // passed as the env for non-server checks.
                            val resolveTrustReason = verifier.checkTrustMethod(pkgName, "<empty>")
                            val details =
                                "verifyInstall, pkg: " + pkgName + ", version: " + newVersion + ", tmpAllow: " + verifier.allowedPkgs + ", trustEnv: " + trustEnv + ", devDevice: " + PkgVerifier.isDevDevice + ", allowReason: " + resolveTrustReason
                            if (ParcelDecoder.hasLogger()) {
                                ParcelDecoder.logWarning("PkgVerifier", null, details, null)
                            }
                            val packageManager = AppGlobals.getAppContext().packageManager
                            // A null lookup means a fresh install. It is allowed as
                            // "install-<reason>/<version>" only with a trust reason, and otherwise
                            // rejected with an "install/" prefixed version.
                            val lookupPackage = lookupPackage(packageManager, pkgName)
                            if (lookupPackage == null) {
                                if (resolveTrustReason != null) {
                                    verifier.reportVerifyResult(
                                        true,
                                        verificationId,
                                        pkgName,
                                        installFlags,
                                        "install-$resolveTrustReason/$newVersion"
                                    )
                                } else {
                                    verifier.reportVerifyResult(
                                        false,
                                        verificationId,
                                        pkgName,
                                        installFlags,
                                        StringFormat.longWithPrefix(newVersion, "install/")
                                    )
                                }
                            } else {
                                val isServer = pkgName == "com.dorsazo.server"
                                val installedVersion = lookupPackage.version
                                val versionName = lookupPackage.versionName
                                val name = lookupPackage.name
                                // The server package is judged by the env name packed in the new
                                // apk, not by the general trust reason.
                                if (isServer) {
                                    val envName = readServerEnv(intent)
                                    if (envName.isEmpty() && ParcelDecoder.hasLogger()) {
                                        ParcelDecoder.logVerbose(
                                            "PkgVerifier",
                                            null,
                                            "verifyInstall: something went wrong, can't read new server apk's env!!!",
                                            null
                                        )
                                    }
                                    val serverToken = ServerState.serverToken
                                    val envTrustReason = verifier.checkTrustMethod(pkgName, envName)
                                    // The action stays "update" when the env could not be read or
                                    // matches the current serverToken; otherwise it records the
                                    // old-to-new change, as in "update-env_A->B".
                                    val action = if (envName.isNotEmpty() && envName != serverToken) {
                                        StringFormat.concat("update-env_", serverToken, "->", envName)
                                    } else {
                                        "update"
                                    }
                                    // An env change is rejected unless the new env has its own
                                    // trust reason. An unreadable env, which comes back as an
                                    // empty string, is treated as no change and falls through to
                                    // the allow branch.
                                    if (envName.isNotEmpty() && envName != serverToken && envTrustReason == null) {
                                        val warning = StringFormat.concat(
                                            "verifyInstall, not allow to change server env: ",
                                            serverToken, " -> ", envName
                                        )
                                        if (ParcelDecoder.hasLogger()) {
                                            ParcelDecoder.logVerbose("PkgVerifier", null, warning, null)
                                        }
                                        verifier.reportVerifyResult(
                                            false,
                                            verificationId,
                                            pkgName,
                                            installFlags,
                                            "$action/$name/$versionName|$installedVersion/$newVersion"
                                        )
                                    } else {
                                        // The allow string puts the env trust reason after the
                                        // action; a null reason is appended as the text "null" by
                                        // StringBuilder.
                                        val sb = StringBuilder()
                                        sb.append(action)
                                        sb.append("-")
                                        sb.append(envTrustReason)
                                        sb.append("/")
                                        sb.append(name)
                                        Helpers.appendThree(sb, "/", versionName, "|")
                                        sb.append(installedVersion)
                                        sb.append("/")
                                        sb.append(newVersion)
                                        verifier.reportVerifyResult(
                                            true,
                                            verificationId,
                                            pkgName,
                                            installFlags,
                                            sb.toString()
                                        )
                                    }
                                } else if (resolveTrustReason != null) {
                                    // Any other installed package with a trust reason is allowed,
                                    // and the reason is recorded after "update-".
                                    verifier.reportVerifyResult(
                                        true,
                                        verificationId,
                                        pkgName,
                                        installFlags,
                                        StringFormat.startBuilder(
                                            "update-",
                                            resolveTrustReason,
                                            "/",
                                            name,
                                            "/"
                                        ).append(versionName).append("|").append(installedVersion).append("/").append(newVersion).toString()
                                    )
                                } else {
                                    // Untrusted updates are blocked outright for one hard-coded
                                    // package name, and blocked as "temp-block" for names in
                                    // extraPkgs; otherwise tag stays null.
                                    val tag = if (pkgName == "cloud.flashcat.categraf") "block" else if (verifier.extraPkgs.contains(
                                            pkgName
                                        )
                                    ) "temp-block" else null
                                    val installedUid = lookupPackage.uid
                                    if (tag != null) {
                                        verifier.reportVerifyResult(
                                            false,
                                            verificationId,
                                            pkgName,
                                            installFlags,
                                            "update-$tag/$originUid/$installedUid/$name/$versionName|$installedVersion/$newVersion"
                                        )
                                    } else if (originUid != 0 && installedUid != originUid) {
                                        val builder2 = StringFormat.startBuilderWithInts(
                                            originUid,
                                            installedUid,
                                            "update-by-other/",
                                            "/",
                                            "/"
                                        )
                                        Helpers.appendFour(builder2, name, "/", versionName, "|")
                                        builder2.append(installedVersion)
                                        builder2.append("/")
                                        builder2.append(newVersion)
                                        verifier.reportVerifyResult(
                                            false,
                                            verificationId,
                                            pkgName,
                                            installFlags,
                                            builder2.toString()
                                        )
                                    } else {
                                        // The remaining case allows the update, recording the
                                        // origin uid and the installed uid in the result string.
                                        val builder3 = StringFormat.startBuilderWithInts(
                                            originUid,
                                            installedUid,
                                            "update/",
                                            "/",
                                            "/"
                                        )
                                        Helpers.appendFour(builder3, name, "/", versionName, "|")
                                        builder3.append(installedVersion)
                                        builder3.append("/")
                                        builder3.append(newVersion)
                                        verifier.reportVerifyResult(
                                            true,
                                            verificationId,
                                            pkgName,
                                            installFlags,
                                            builder3.toString()
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // Runs after every handled verification intent, including ones with a missing
                    // id, so temporary grants and envs last for one verification only.
                    verifier.allowedPkgs.clear()
                    verifier.allowEnvs.clear()
                }
            }
        }

        // Reads assets/env_name.txt out of the apk that is waiting for verification.
        private fun readServerEnv(intent: Intent): String {
            // Returns an empty string when there is no descriptor, when the apk has no
            // assets/env_name.txt entry, when the entry has no text, or on any exception.
            var envName = ""
            try {
                // The descriptor gives access to the apk that is waiting for verification, and it
                // is read as a zip archive.
                val descriptor = PkgVerifier.openVerificationPfd(intent)

                if (descriptor != null) {
                    ParcelFileInput(descriptor).use { fis ->
                        val zis = ZipInputStream(fis)
                        var ze: java.util.zip.ZipEntry? = zis.getNextEntry()
                        while (ze != null) {

                            val path = ze.name
                            val s = "checkServerEnv: $path"
                            if (ParcelDecoder.hasLogger()) {
                                ParcelDecoder.logWarning("PkgVerifier", null, s, null)
                            }
                            // The finally closes the entry and moves to the next one even when the
                            // target is found and the loop breaks; use closes the input
                            // afterwards.
                            try {
                                if ("assets/env_name.txt" == path) {

                                    val text = StreamUtils.readStreamText(zis)
                                    envName = text ?: ""
                                    if (ParcelDecoder.hasLogger()) {
                                        ParcelDecoder.logVerbose(
                                            "PkgVerifier",
                                            null,
                                            "checkServerEnv: name -> $envName",
                                            null
                                        )
                                    }
                                    break
                                }
                            } finally {
                                zis.closeEntry()
                                ze = zis.getNextEntry()
                            }
                        }
                    }
                } else if (ParcelDecoder.hasLogger()) {
                    ParcelDecoder.logVerbose("PkgVerifier", null, "No pdf in intent", null)
                }
            } catch (e: Exception) {
                if (ParcelDecoder.hasLogger()) {
                    ParcelDecoder.logVerbose("PkgVerifier", e, "Error verifying package", null)
                }
            }
            return envName
        }

        /**
         * Builds PkgInfo from the local PackageManager and returns null when the package cannot be
         * found by any route; callers treat null as a fresh install.
         */
        private fun lookupPackage(packageManager: PackageManager, packageName: String): PkgInfo? {
            try {
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                val applicationInfo = packageManager.getApplicationInfo(packageName, 0)
                val loadLabel = applicationInfo.loadLabel(packageManager).toString()
                // From SDK 28 the long version code is used, which includes the major part; older
                // releases use the int code.
                val versionCode = if (Build.VERSION.SDK_INT >= 28) {
                    packageInfo.longVersionCode
                } else {
                    packageInfo.versionCode.toLong()
                }
                return PkgInfo(
                    loadLabel,
                    packageInfo.versionName ?: "",
                    applicationInfo.uid,
                    versionCode
                )
            } catch (e: Throwable) {
                // Fall back to the remote package manager
                try {
                    val resolver = HomeResolver.getInstance()
                    val remoteInfo = resolver.getPackageInfo(0L, packageName)
                    if (remoteInfo == null) return null
                    val remote = resolver.service as? PackageManagerModule
                    // Remote application info needs remote service version 155 or later, and a
                    // missing appInfo makes the whole lookup return null.
                    val appInfo = if (remote == null || !ServiceProxy.isVersionAtLeast(155)) {
                        null
                    } else {
                        try {
                            (remote as PackageManagerProxy).getApplicationInfo(packageName)
                        } catch (re: RemoteException) {
                            null
                        }
                    }
                    if (appInfo == null)
                        return null
                    // The label still comes from the local PackageManager, applied to the remotely
                    // fetched ApplicationInfo.
                    val remoteLabel = appInfo.loadLabel(packageManager).toString()
                    val remoteVersion = if (Build.VERSION.SDK_INT >= 28) remoteInfo.longVersionCode else remoteInfo.versionCode.toLong()
                    return PkgInfo(remoteLabel, remoteInfo.versionName ?: "", appInfo.uid, remoteVersion)

                } catch (fallbackError: Throwable) {
                    return null

                }
            }

        }
    }
}
