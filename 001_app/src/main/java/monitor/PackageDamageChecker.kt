/*
 * Watches a fixed list of app packages for a broken data directory, but only on device models
 * listed in SUPPORTED_MODELS. init loads the stored damage history, submits an info command,
 * starts the first check and registers a lock entry for the first target's uid. recheck posts a
 * shell-based check whose result goes to didDamaged. Consecutive damaged results are counted:
 * fewer than three schedule another check 10 seconds later, and the third posts a fix whose
 * outcome is logged by didFixed. pendingTask links these steps so that only one check or fix chain
 * is queued at a time.
 */
package monitor

import android.content.pm.PackageManager
import android.os.Build
import app.runtime.AppGlobals
import app.runtime.BaseModule
import app.core.BackgroundTask
import app.core.BoundDispatcher
import app.http.CallbackAdapter
import app.core.ModuleManager
import app.screen3.ScreenService2
import dorsazo.client.KeyValueStore as Stores
import app.binding.ParcelDecoder
import app.binding.ResultCallback
import app.job.FunctionArgTask
import app.job.CancellableTask
import app.shell.FileUploadUtils
import adb.RuntimeModule
import java.io.File

class PackageDamageChecker : BaseModule() {

    /**
     * Persisted damage history, replaced as a whole by didGotHistory.
     */
    val records = ArrayList<DamageRecord>()
    /**
     * Number of consecutive checks that found damage; the first clean result resets it to zero.
     */
    var damageCount = 0
    /**
     * Non-null while a check, delayed recheck or fix is queued; recheck refuses to start another
     * while it is set.
     */
    var pendingTask: CancellableTask? = null

    val store = Stores.defaultStore()
    val damagedFlagFile = File(AppGlobals.getAppContext().filesDir, "pkg_damaged")
    var lastReason = ""

    override fun init() {
        val model = Build.MODEL
        // On unlisted models init returns here, so no history load, check or lock registration
        // happens.
        if (!SUPPORTED_MODELS.contains(model)) {
            val msg = "init disabled for non check model: " + model
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logVerbose("PackageDamage", null, msg, null)
            }
            return
        }
        store.load("pkgdamage_history", store.codec(ParcelDecoder.listSerializer(DamageRecord.serializer())), ResultCallback(this::didGotHistory, null, null, 1))
        FileUploadUtils.getInstance().submit(PmDamageCommand(PmDamageCommand.COMMAND_INFO, AppGlobals.getMainScope()))
        recheck("init")
        val ss = ModuleManager.getLocalModule("screen")!! as ScreenService2
        val pm = AppGlobals.getAppContext().packageManager
        val p = TARGET_PACKAGES[0]
        // Stays -1 when the first target package is not installed, because NameNotFoundException
        // is swallowed; lock registration is then skipped.
        var uid = -1
        try {
            val ai = pm.getApplicationInfo(p, 0)
            uid = ai.uid
        } catch (ignore: PackageManager.NameNotFoundException) {
        }
        if (uid != -1) {
            ss.lock.register(uid, BackgroundTask(6, this))
        }
    }

    fun recheck(reason: String) {
        val msg = "recheck: " + reason
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logWarning("PackageDamage", null, msg, null)
        }
        // A reason that arrives while a chain is pending is dropped rather than queued; it is only
        // logged.
        if (pendingTask != null) {
            return
        }
        // Stored so that the delayed rechecks in didDamaged repeat the same reason.
        lastReason = reason
        val task = FunctionArgTask(this::checkDamage, reason).then(this::didDamaged)
        AppGlobals.getApiScope().post(task)
        pendingTask = task
    }

    fun didGotHistory(ar: List<DamageRecord>?, error: Throwable?) {
        // A null list without an error is handled like a failure and leaves the history empty.
        if (error != null || ar == null) {
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logVerbose("PackageDamage", null, "error in got history: " + error, error)
            }
            records.clear()
        } else {
            records.clear()
            records.addAll(ar)
        }
    }

    fun checkDamage(reason: String): List<String> {
        // Reasons starting with "im-" skip the shell probe and report every target as damaged.
        // Because rechecks reuse lastReason, three such passes in a row reach the fix branch.
        if (reason.startsWith("im-")) {
            return TARGET_PACKAGES.toList()
        }
        val damaged = ArrayList<String>()
        for (p in TARGET_PACKAGES) {
            // A data directory owned by install:install means the package data is broken
            val r = RuntimeModule.runShell("ls -ld /data/user/0/" + p)
            // A null shell result counts as not damaged.
            if (null != r && r.contains("install install")) {
                damaged.add(p)
            }
        }
        return damaged
    }

    fun didDamaged(damaged: List<String>?, taskError: Throwable?) {
        // Cleared first so that the next recheck can start once this result is handled; the
        // damaged branches below set it again.
        pendingTask = null
        if (damaged.isNullOrEmpty()) {
            if (damageCount > 0) {
                val msg = "No damaged package, recovery from " + damageCount
                if (ParcelDecoder.hasLogger()) {
                    ParcelDecoder.logWarning("PackageDamage", null, msg, null)
                }
            }
            damageCount = 0
        } else {
            damageCount += 1
            val msg: String
            // Example: the first damaged result makes the count 1 and schedules a recheck in 10 s,
            // and the second makes it 2. The third makes it 3 and posts a fix instead. The count
            // is not reset here, so any further damaged result posts another fix.
            if (damageCount >= 3) {
                msg = "Found damaged package: " + damaged + ", check count: " + damageCount + ", try to fix it."
                if (ParcelDecoder.hasLogger()) {
                    ParcelDecoder.logVerbose("PackageDamage", null, msg, null)
                }
                val task = FunctionArgTask(BoundDispatcher(1, this, PackageDamageChecker::class.java, "fixDamaged", "fixDamaged(Ljava/util/List;)Ljava/lang/String;", 0, 17), damaged)
                    .then(CallbackAdapter(2, this, PackageDamageChecker::class.java, "didFixed", "didFixed(Ljava/lang/String;Ljava/lang/Throwable;)V", 0, 25))
                AppGlobals.getApiScope().post(task)
                pendingTask = task
            } else {
                msg = "Found damaged package: " + damaged + ", check count: " + damageCount + ", recheck again"
                if (ParcelDecoder.hasLogger()) {
                    ParcelDecoder.logVerbose("PackageDamage", null, msg, null)
                }
                // Check again with the last reason after 10 seconds
                val task = FunctionArgTask(this::checkDamage, lastReason).then(this::didDamaged)
                AppGlobals.getApiScope().postDelayed(task, 10000L)
                pendingTask = task
            }
        }
    }

    fun fixDamaged(damaged: List<String>): String {
        return ""
    }

    fun didFixed(ret: String?, error: Throwable?) {
        // Clears the pending chain so that recheck can run again; damageCount is left as it was.
        pendingTask = null
        if (error != null) {
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logVerbose("PackageDamage", null, "fail to fix damage", error)
            }
            return
        }
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logVerbose("PackageDamage", null, "did fix damage, fix result:" + ret, null)
        }
    }

    companion object {
        @JvmField
        val TARGET_PACKAGES = arrayOf("com.dorsazo.kfcdisplay")

        @JvmField
        val SUPPORTED_MODELS = arrayOf("Lenovo_3399")

        /**
         * The single shared checker, created on first access.
         */
        val instance: PackageDamageChecker by lazy { PackageDamageChecker() }

        /** The same shared checker as a Lazy (PmDamageCommand reads CODEC.value). */
        @JvmField
        val CODEC: Lazy<PackageDamageChecker> = lazy { instance }
    }
}
