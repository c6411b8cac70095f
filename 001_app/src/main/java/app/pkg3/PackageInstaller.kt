/*
 * Runs one install job for an ApkInfo, choosing by its kind between an apk install, an H5 package
 * install and a ROM install. Each step runs as a FunctionTask (on apiScope, or mainScope for the
 * ROM boot re-check). It is tracked under a small slot number and reports to a did* callback that
 * chains the next step. Apks go through verifyAppPkg and then startInstall, whose system result
 * comes back through installCallback; ROMs go through verifyRom and then wait for boot before
 * installRomImpl. Failures funnel into fail, which finishes the job and tells the listener, and
 * progress reaches the listener only while the job is unfinished.
 */
package app.pkg3

import android.os.SystemClock
import android.os.SystemProperties
import app.data.ApkInfo
import app.job.FunctionArgTask
import app.job.FunctionTask
import app.job.Job
import app.runtime.AppGlobals
import app.runtime.apiScope
import app.runtime.kotlinApplication
import app.runtime.mainScope
import android.util.Log
import app.util.closeQuietly
import app.netcore2.ReferenceInvoker
import android.content.pm.PackageInfo
import android.net.Uri
import adb.HomeResolver
import app.binding.ParcelDecoder
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile

/**
 * The job is named "pkgInstall"; the listener receives status, success and failure calls for this
 * one task.
 */
class PackageInstaller(val task: ApkInfo, @JvmField val listener: InstallListener2) : Job("pkgInstall") {
    val pkgManager: PkgManager = PkgManager.getInstance()
    private val scope = apiScope

    override fun onStart() {
        // Kind 1 starts the verify-then-install chain, 2 the H5 install and 3 the ROM chain; any
        // other kind posts no task, and nothing here finishes the job.
        when (task.kind) {
            1 -> {
                // didVerifyPkg reads the returned Pair as the apk path and its PackageInfo.
                FunctionTask(ReferenceInvoker(0, this, PackageInstaller::class.java, "verifyAppPkg", "verifyAppPkg()Lkotlin/Pair;", 0, 14)).withCallback(this::didVerifyPkg).also {
                    trackTask(1, it)
                    scope.post(it)
                }
            }
            2 -> {
                FunctionTask(ReferenceInvoker(0, this, PackageInstaller::class.java, "installH5Pkg", "installH5Pkg()Ljava/lang/String;", 0, 15)).withCallback(this::didInstallH5).also {
                    trackTask(1, it)
                    scope.post(it)
                }
            }
            3 -> {
                FunctionTask(ReferenceInvoker(0, this, PackageInstaller::class.java, "verifyRom", "verifyRom()Ljava/lang/String;", 0, 16)).withCallback(this::didVerifyRom).also {
                    // ROM verify is tracked in slot 3, while the other two kinds share slot 1;
                    // each callback untracks the slot it was posted under.
                    trackTask(3, it)
                    scope.post(it)
                }
            }
        }
    }

    /** The package the apk holds, once read. */
    @JvmField var currentAppId: String = ""
    /**
     * Alias of currentAppId; reading or writing either one touches the same value.
     */
    var last_pkg: String
        get() = currentAppId
        set(value) { currentAppId = value }

    /** The package the system reported for the install result. */
    @JvmField var packageName: String = ""
    /**
     * Holds the last progress message, and keeps updating even after the job finishes, when the
     * listener is no longer told.
     */
    var status: String = ""
    /**
     * Message of the exception that failed the job; empty until then.
     */
    var error: String = ""
    /**
     * Set from the verify result and read by startInstall, so startInstall must run after
     * didVerifyPkg.
     */
    private var apkPath = ""

    fun report(mark: String) = addMark(mark)

    /** The install result arrived: the install task is no longer tracked. */
    fun clearTask() = untrackTask2(2)

    fun installProgress(msg: String) {
        status = msg
        if (!isFinished()) listener.onStatus(msg)
    }

    /** Unzips an H5 package into target; returns the entry count. */
    fun unzipTo(zip: ZipFile, target: File): Int = extractZip(zip, target)

    /**
     * Once the job has finished, later errors are dropped. Example: IOException("disk full")
     * becomes InstallException(6, "disk full", e), which adds the mark "failed-disk full" and
     * finishes as "failed-6".
     */
    private fun fail(e: Throwable) {
        if (isFinished()) return
        val ex = e as? InstallException ?: InstallException(6, e.message, e)
        addMark("failed-${ex.message}")
        error = ex.message.toString()
        finishFailed("failed-${ex.code}")
        listener.onFailure(ex)
    }

    /**
     * Slot 1 is released first, so the verify task is untracked on both paths; a null result
     * without an error still fails with code 6.
     */
    private fun didVerifyPkg(result: Pair<String, PackageInfo>?, e: Throwable?) {
        untrackTask2(1)
        if (e != null || result == null) {
            fail(e ?: InstallException(6, "verify failed", null))
            return
        }
        apkPath = result.first
        currentAppId = result.second.packageName
        installProgress("verified")
        // startInstall runs on apiScope under slot 2; didStartInstall releases that slot only on
        // error, otherwise clearTask releases it when the result arrives.
        FunctionTask(ReferenceInvoker(0, this, PackageInstaller::class.java, "startInstall", "startInstall()V", 0, 17))
            .withCallback(this::didStartInstall).also {
                trackTask(2, it)
                scope.post(it)
            }
    }

    /**
     * Hands the verified apk to the ValbeRen installer; the result comes to installCallback.
     * Packages in allowedPackages also get their runtime permissions.
     */
    fun startInstall() {
        var flags = 0x100002
        if (currentAppId in allowedPackages) flags = flags or 0x100
        // A false return from installApk means the request was not taken, and the thrown exception
        // surfaces as the error in didStartInstall.
        if (!HomeResolver.getInstance().installApk(Uri.fromFile(File(apkPath)), installCallback.observer, flags, AppGlobals.getPackageName())) {
            throw InstallException(6, "Can't install use magic shell!", null)
        }
    }

    /**
     * Success here only means the install request was handed off, so the job stays unfinished and
     * slot 2 stays tracked.
     */
    private fun didStartInstall(result: Any?, e: Throwable?) {
        if (e != null) {
            untrackTask2(2)
            fail(e)
        } else {
            installProgress("installing")
        }
    }

    /**
     * A null version still finishes successfully, with empty details and a mark ending in "null".
     */
    private fun didInstallH5(version: String?, e: Throwable?) {
        untrackTask2(1)
        if (e != null) {
            fail(e)
            return
        }
        addMark("h5-installed-$version")
        finishWithDetails("installed", version ?: "")
        listener.onSuccess()
    }

    /**
     * path is only checked for null; installRom later passes task.path to the install.
     */
    private fun didVerifyRom(path: String?, e: Throwable?) {
        untrackTask2(3)
        if (e != null || path == null) {
            fail(e ?: InstallException(6, "rom verify failed", null))
            return
        }
        installRom()
    }

    /**
     * Named wrapper so the deferred boot re-check can be posted as a task.
     */
    private fun installRomAfterBoot() = installRom()

    /** installRomImpl only returns by throwing: a working install reboots into recovery. */
    private fun didInstallRomError(result: Any?, e: Throwable?) {
        untrackTask2(4)
        fail(e ?: InstallException(6, "rom install failed!", null))
    }

    // rom
    private var statusText = ""
    private val installCallback = InstallResultHandler(0, this)

    fun addMark(mark: String) {
        tracker.addMark(mark)
        Log.d("package", "addMark: $mark")
    }

    /**
     * Waits until uptime passes 180000 ms and a boot-complete property reads "1", re-posting
     * itself every 5000 ms until then. Example: at uptime 120000 ms the check fails, so the method
     * runs again near 125000 and keeps retrying until both conditions hold. Slot 5 is untracked on
     * entry, so each retry replaces the previous one.
     */
    private fun installRom() {
        untrackTask2(5)
        if (SystemClock.uptimeMillis() > 3 * 60000) {
            // install only once the system has finished booting
            if (SystemProperties.get("dev.bootcomplete") == "1" || SystemProperties.get("sys.boot_completed") == "1") {
                val msg = "start install rom[${task.name}]"
                if (!isFinished()) {
                    listener.onStatus(msg)
                }
                // Posts on apiScope after 1000 ms under slot 4.
                FunctionArgTask(Companion::installRomImpl, task.path).withCallback(this::didInstallRomError).also {
                    trackTask(4, it)
                    apiScope.postDelayed(it, 1000)
                }
                // Returning here keeps the boot re-check below from also being scheduled.
                return
            }
        }
        FunctionTask(this::installRomAfterBoot).also {
            trackTask(5, it)
            mainScope.postDelayed(it, 5000)
            Log.v("PkgInstaller", "installRomAfterBoot, check again after 5000 ms...")
        }
    }

    companion object {
        /** Where apks are moved before install on releases older than P. */
        @JvmField
        val privateDir = File(kotlinApplication.filesDir, "pkg_install")

        /** A second copy of every installed H5 package, by package name. */
        val oldDir: File
            get() = File(externalDir, "h5")

        @JvmStatic
        fun readServerEnv(file: File): String? = RomInstaller.readEnvName(file)

        /**
         * Throws only when the path is missing and mkdirs fails; an existing path passes, even
         * when it is a plain file.
         */
        @JvmStatic
        fun ensureDir(dir: File) {
            if (!dir.exists() && !dir.mkdirs()) throw IOException("Can't create dir $dir")
        }

        /** Copies input to target (through "<target>_tmp") and deletes input. */
        @JvmStatic
        fun moveFile(installer: PackageInstaller, input: File, target: File) {
            // input is deleted only after copyFile returns, so a failed copy leaves the source in
            // place; the result of the delete is ignored.
            copyFile(installer, input, target)
            installer.addMark("moved-to-$target")
            input.delete()
        }

        @JvmStatic
        fun installRomImpl(path: String) {
            RomInstaller.installRom(path, false)
            throw InstallException(6, "rom install failed!", null)
        }

        /**
         * Streams through a 4096-byte buffer into "<target>_tmp" and then renames that onto
         * target, so target never holds a partial copy; both streams close before the rename.
         */
        private fun copyFile(fd: PackageInstaller, input: File, target: File) {
            val buf = ByteArray(4096)
            var i: FileInputStream? = null
            var o: FileOutputStream? = null

            // target's parent directory, created when missing so the temp file can be opened.
            val tmpPath = target.parentFile
            if (!tmpPath.exists()) {
                if (!tmpPath.mkdirs()) {
                    throw IOException("Can't create dir $tmpPath")
                }
            }
            val tmpFile = File(target.parentFile, target.name + "_tmp")
            try {
                i = FileInputStream(input)
                o = FileOutputStream(tmpFile)
                var l = i.read(buf)
                while (l != -1) {
                    o.write(buf, 0, l)
                    l = i.read(buf)
                }
            } finally {
                i.closeQuietly()
                o.closeQuietly()
            }
            // renameTo reports failure by returning false rather than throwing, so its result is
            // checked; on failure the temp copy stays on disk.
            if (!tmpFile.renameTo(target)) {
                throw IOException("can't rename $tmpFile to $target").apply {
                    Log.v("package", "PkgInstaller~ can't rename $tmpFile to $target")
                }
            }
        }

        /**
         * Deletes depth first, children before the directory. A missing path or a plain file gives
         * null from listFiles, so only the final delete runs; failed deletes are ignored.
         */
        @JvmStatic
        fun deleteRecursively(dir: File) {
            dir.listFiles()?.forEach {
                if (it.isFile) {
                    it.delete()
                } else if (it.isDirectory) {
                    deleteRecursively(it)
                } else {
                    it.delete()
                }
            }
            dir.delete()
        }

        private val externalDir = File("/sdcard/Android/Acmedisplay/")
        @JvmField
        val tmpPackageDir = File(kotlinApplication.filesDir.parent, "tmp_pkg")
        /**
         * Checked against currentAppId in startInstall.
         */
        @JvmField
        val allowedPackages = arrayOf("com.example.displayapp", "com.example.kiosk")
    }

    // app package

    private fun extractZip(zip: ZipFile, target: File): Int {
        // appFolder is the name of the first entry ending in "/app.json", with that suffix
        // removed; for example, "web/app.json" gives "web". A root-level "app.json" does not
        // match, so such zips are rejected.
        val appFolder = zip.entries().asSequence().find { it.name.endsWith("/app.json") }?.name?.replace("/app.json", "").orEmpty()
        if (appFolder.isEmpty()) {
            throw IOException("can't find app json in zip file")
        }
        // extract to tmp dir
        val tmpFile = File(target.parentFile, target.name + "_tmp")
        // Clears any leftover temp directory from an earlier interrupted extraction.
        deleteRecursively(tmpFile)
        addMark("clear-up-tmp-dir")
        if (!tmpFile.exists()) {
            if (!tmpFile.mkdirs()) {
                throw IOException("Can't create dir: $tmpFile")
            }
        }
        val buf = ByteArray(4096)
        // Canonical form resolves ".." and symlinks, so the containment checks compare real
        // locations.
        val basePath = tmpFile.canonicalPath
        // Skips the folder entry itself and keeps names starting with appFolder; for example,
        // "web/css/a.css" gives rfile "/css/a.css", which lands at tmp/css/a.css.
        zip.entries().asSequence().filterNot { it.name == appFolder }.filter { it.name.startsWith(appFolder) }.forEach {
            val rfile = it.name.removePrefix(appFolder)
            val child = File(tmpFile, rfile)
            // Rejects entries whose resolved path leaves the temp directory, such as
            // "web/../../x".
            if (!isInsideDir(basePath, child)) {
                throw IOException("zip entry outside target dir: ${it.name}")
            }
            if (!it.isDirectory) {
                // Each file is written under a "_tmp" name and then renamed, so no file appears
                // half-written under its real name.
                val child2 = File(tmpFile, rfile + "_tmp")
                if (!isInsideDir(basePath, child2)) {
                    throw IOException("zip entry outside target dir: ${it.name}")
                }
                var i: InputStream? = null
                var o: FileOutputStream? = null
                try {
                    i = zip.getInputStream(it)
                    o = FileOutputStream(child2)
                    var l = i.read(buf)
                    while (l != -1) {
                        o.write(buf, 0, l)
                        l = i.read(buf)
                    }
                } finally {
                    i.closeQuietly()
                    o.closeQuietly()
                }
                if (!child2.renameTo(child)) {
                    throw IOException("can't rename $child2 to $child").apply {
                        Log.v("package", "PkgInstaller~ can't rename $child2 to $child")
                    }
                }
            } else {
                child.mkdirs()
            }
        }
        // The old target is removed only after every entry has been extracted, so a failure above
        // leaves the previous content untouched.
        deleteRecursively(target)
        addMark("clear-up-dir")
        if (!tmpFile.renameTo(target)) {
            throw IOException("can't rename $tmpFile to $target").apply {
                Log.v("package", "PkgInstaller~ can't rename $tmpFile to $target")
            }
        }
        // Counts every entry in the zip, including entries outside appFolder that were skipped.
        return zip.size()
    }

    private fun isInsideDir(basePath: String, file: File): Boolean {
        val path = file.canonicalPath
        // The appended separator stops sibling prefixes from passing: base "/d/x_tmp" rejects
        // "/d/x_tmp2/a".
        return path == basePath || path.startsWith(basePath + File.separator)
    }
}
