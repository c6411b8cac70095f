/*
 * Runs one of several jobs, chosen by caseIndex, against the receiver cast to the type that job
 * expects. The jobs toggle an NFC service, prepare a bundled module APK, and verify and stage APK,
 * zipped web-app and OTA packages for a PackageInstaller. Others start, reload, sync or clean up a
 * PkgManager, and send a scheduled screen edit. Jobs with a result return it directly, and the
 * rest fall through to Unit. Verification failures surface as InstallException or IOException.
 * Some follow-up work, such as didInited and installProgress, is posted to the main loop rather
 * than called on the invoking thread.
 */
package app.netcore2

import adb.ValbeRenClient as AdbConnection
import adb.SettingsModule
import android.content.pm.PackageManager
import android.os.Build
import android.os.RecoverySystem
import android.os.SystemClock
import android.util.Base64
import app.binding.ParcelDecoder
import app.core.CallbackDispatcher
import app.core.ServerState
import services.AppInfo
import app.data.ApkInfo
import app.job.Arg5Task
import app.job.FunctionArgTask
import app.json.JsonUtils
import app.json2.JsonCodec
import app.onoff.OnOffManager
import app.onoff.ScreenOnOff
import app.openapi.OpenApiManager
import app.pkg2.AppUtils
import app.pkg3.InstallException
import app.pkg3.PackageInstaller
import app.pkg3.PackageReporter
import app.pkg3.PkgManager
import app.pkg3.RecoveryProgressListener
import app.runtime.AppGlobals
import app.screen3.ScreenEditRequest
import app.screen3.ScreenEditScheduler
import app.screen3.ScreenManager
import app.screen3.ScreenStateManager
import app.util4.ByteUtils
import com.dorsazo.data.AppUpdateInfos
import com.dorsazo.data.AppWhiteList
import com.dorsazo.data.H5AppJson
import com.dorsazo.data.InputDevice
import functions.Producer
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import kotlin.jvm.internal.Ref
import kotlin.jvm.internal.FunctionReferenceImpl
import app.netcore.EngineBase as RequestQueue
import nfc.NfcModule
import services.ServiceLocator
import dorsazo.client.KeyValueStore as KvStore

/**
 * Binds a receiver and a case number into one Producer; caseIndex alone selects the job in invoke,
 * and the receiver must be of the type that case casts to, or the cast throws ClassCastException.
 */
class ReferenceInvoker(
    arity: Int,
    receiver: Any?,
    owner: java.lang.Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val caseIndex: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), Producer {

    /**
     * Cases 13 to 16 return their own result or throw; every other case, including the else branch
     * for any unlisted index, ends at the final return Unit and discards whatever its call
     * returned.
     */
    override fun invoke(): Any? {
        when (caseIndex) {
            7 -> {
                (receiver as NfcModule).toggleService()
            }
            13 -> {
                val version = OpenApiManager.requiredVersion()
                // When requiredVersion gives -1 the whole case skips to return null without
                // touching any file.
                if (version != -1) {
                    val ctx = AppGlobals.context()
                    val pkgMgr = ctx.packageManager
                    try {
                        // An installed module whose versionCode is at or above the required one
                        // needs nothing, so for required 5, installed 5 or 7 returns null while
                        // installed 4, or no installed module at all, goes on to extraction.
                        if (pkgMgr.getPackageInfo(
                                "com.dorsazo.open_module",
                                0
                            ).versionCode >= version
                        ) {
                            return null
                        }
                    } catch (e: PackageManager.NameNotFoundException) {
                        // not install
                    }
                    // The asset and the target file share the name open_<version>.apk, e.g.
                    // open_5.apk for version 5, extracted into filesDir before an ApkInfo with its
                    // absolute path is returned.
                    val moduleFile = File(ctx.filesDir, "open_${version}.apk")
                    ByteUtils.extractAsset(ctx, moduleFile.name, moduleFile.parentFile!!)
                    return ApkInfo(
                        1, 24538, 0L, "com.dorsazo.open_module", null,
                        moduleFile.absolutePath, null, null, null,
                        false, true
                    )
                }
                return null
            }
            14 -> {
                val installer = receiver as PackageInstaller
                val apk = installer.task
                // Checks run in order: file exists, archive parses as an APK, installed copy is
                // older, then the server env rule; each failure throws before any file is moved.
                val saveFile = File(apk.filePath)
                if (!saveFile.exists()) {
                    throw InstallException(6, "${apk.filePath} not exist!", null)
                }
                val pkgMgr = AppGlobals.context().packageManager
                val apkInfo = pkgMgr.getPackageArchiveInfo(apk.filePath, 0)
                if (apkInfo == null) {
                    installer.report("not-andorid-apk")
                    throw InstallException(6, "Not android apk", null)
                }
                try {
                    val realInfo = pkgMgr.getPackageInfo(apkInfo.packageName, 0)
                    // The archive must be strictly newer than the installed copy once parsed, so
                    // installed 2.1 against archive 2.1 throws; last_pkg is set before that throw.
                    if (ByteUtils.parseVersion(realInfo.versionName)
                            .compareVersion(ByteUtils.parseVersion(apkInfo.versionName)) >= 0
                    ) {
                        installer.last_pkg = apkInfo.packageName
                        throw InstallException(4, "Already install new version: ${realInfo.versionName}", null)
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    // pass
                }
                // Only the server package gets the env check: a non-empty archive env that differs
                // from the current one switches the env when the device hostname is non-empty and
                // refuses the install otherwise; a null, empty or equal env changes nothing.
                if (apkInfo.packageName == "com.dorsazo.server") {
                    val hostname = ServiceLocator.deviceInfo().hostname
                    val newname = PackageInstaller.readServerEnv(saveFile)
                    val currentEnv = AppInfo.env
                    if (newname != null && newname.isNotEmpty() && newname != currentEnv) {
                        if (hostname.isNotEmpty()) {
                            // DO FORCE CHANGE ENV
                            val msg = "Allow change server env: $currentEnv -> $newname"
                            if (ParcelDecoder.isLogEnabled()) {
                                ParcelDecoder.log("PkgInstaller", null, msg, null)
                            }
                            ServerState.serverManager.setEnv(newname)
                        } else {
                            throw InstallException(6, "Can't install server with new env: $newname vs $currentEnv", null)
                        }
                    }
                }
                installer.report("verify-apk")
                // From Android P (API 28) the downloaded path is returned as is; older releases
                // first move the file into privateDir and return the moved path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    return Pair(saveFile.path, apkInfo)
                } else {
                    val privateDir = PackageInstaller.privateDir
                    PackageInstaller.ensureDir(privateDir)
                    // now move to private dir to be sure readable!
                    val targetFile = File(privateDir, saveFile.name)
                    try {
                        PackageInstaller.moveFile(installer, saveFile, targetFile)
                    } catch (e: IOException) {
                        throw InstallException(3, null, e)
                    }
                    // Set to 755 to let package manager can read files!
                    if (!targetFile.parentFile!!.setReadable(true, false) ||
                        !targetFile.parentFile!!.setExecutable(true, false)
                    ) {
                        installer.report("dir-set-readable-failed")
                    }
                    if (!targetFile.setReadable(true, false) ||
                        !targetFile.setExecutable(true, false)
                    ) {
                        installer.report("file-set-readable-failed")
                    }
                    return Pair(targetFile.path, apkInfo)
                }
            }
            15 -> {
                val installer = receiver as PackageInstaller
                val diffPkg = installer.task
                val saveFile = File(diffPkg.filePath)
                if (!saveFile.exists()) {
                    throw InstallException(6, "${diffPkg.filePath} not exist!", null)
                }
                val fileMgr = installer.pkgManager
                // check version
                val pkg = diffPkg.packageName
                // Unlike the APK case, an equal installed version passes here; only a strictly
                // newer installed version throws, e.g. installed 1.3 against package 1.2.
                val installed = fileMgr.findH5App(pkg)
                val version = diffPkg.version
                if (installed != null &&
                    ByteUtils.parseVersion(installed.version).compareVersion(ByteUtils.parseVersion(version)) > 0
                ) {
                    installer.report("already-install-new-${installed.version}-${version}")
                    throw InstallException(4, "Already install version: $version vs real[${installed.version}]", null)
                }

                val dstDir = File(fileMgr.h5Dir, pkg)
                // The ZipFile stays open through both unzips and is closed in finally, on success
                // or on any exception.
                val inZip = ZipFile(saveFile)
                try {
                var appJsonEntry: ZipEntry? = null
                val iter = inZip.entries()
                val INFO = "/app.json"
                // Takes the first entry whose name ends in /app.json, so the manifest must sit
                // inside a directory of the archive; an app.json at the zip root has no leading
                // slash and is not matched.
                while (iter.hasMoreElements()) {
                    val entry = iter.nextElement()
                    if (entry.name.endsWith(INFO)) {
                        appJsonEntry = entry
                        break
                    }
                }
                var json: H5AppJson? = null
                if (appJsonEntry != null) {
                    // Entries over 200 KiB (204800 bytes) are refused before being read into
                    // memory.
                    if (appJsonEntry.size > 200L * 1024L) {
                        throw IOException("app.json too big: ${appJsonEntry.size}")
                    }
                    val text = AppUtils.readStream(inZip.getInputStream(appJsonEntry))
                    if (text != null) {
                        json = JsonUtils.create(JsonCodec.DEFAULT).decode(text, H5AppJson.serializer()) as H5AppJson
                    }
                }
                // A missing entry or a null text both end here as IOException rather than
                // InstallException.
                if (json == null) {
                    throw IOException("Can't read zip app info!")
                }
                // The manifest must match the task exactly on version and bundle id; versions are
                // compared as raw strings here, not parsed.
                if (json.version != diffPkg.version) {
                    throw IOException("zip version error: ${json.version} vs ${diffPkg.version}")
                }
                if (json.bundleId != diffPkg.packageName) {
                    throw IOException("zip pkg error: ${json.bundleId} vs ${diffPkg.packageName}")
                }
                // The report text embeds whatever unzipTo returns for the main h5 directory.
                installer.report("finish-unzip-${installer.unzipTo(inZip, dstDir)}-files")
                // copy to old-dir
                try {
                    installer.report(
                        "finish-unzip-${installer.unzipTo(inZip, File(PackageInstaller.oldDir, json.bundleId))}-files-to-old-dir"
                    )
                } catch (e: IOException) {
                    installer.report("can't-copy-to-old-dir-$e")
                }
                return json.version
                } finally {
                    inZip.close()
                }
            }
            16 -> {
                val istr = receiver as PackageInstaller
                // callStart holds the start time in a mutable Ref that is handed to
                // RecoveryProgressListener during verification.
                val callStart = Ref.LongRef()
                callStart.element = SystemClock.uptimeMillis()
                val deviceVer = Build.VERSION.INCREMENTAL
                val diffPkg = istr.task
                // verify first
                val fromBuildVer = diffPkg.from
                val upVer = diffPkg.version
                // With an empty base build the target must be newer than the running incremental;
                // with a base build the device must be exactly on that build.
                if (fromBuildVer.length == 0) {
                    if (ByteUtils.parseVersion(upVer).compareVersion(ByteUtils.parseVersion(deviceVer)) <= 0) {
                        throw InstallException(4, "Already install version: $upVer vs real[$deviceVer]", null)
                    }
                }
                // fromver not match check
                if (fromBuildVer.length > 0 && fromBuildVer != deviceVer) {
                    throw InstallException(
                        6,
                        "Diff update base version miss-match: $fromBuildVer vs real[$deviceVer]",
                        null
                    )
                }
                val numParts = deviceVer.split(".")
                if (numParts.size == 4) {
                    if (!upVer.startsWith(numParts.subList(0, 3).joinToString(".") + ".", false)) {
                        throw InstallException(6, "Diff update base version miss-match: $upVer vs real[$deviceVer]", null)
                    }
                }
                // RecoverySystem.verifyPackage checks the package signature against the given OTA
                // certificate file and throws on failure, so the post below runs only after a
                // successful check.
                RecoverySystem.verifyPackage(
                    File(diffPkg.filePath),
                    RecoveryProgressListener(callStart, istr, 0),
                    File("/etc/security/otacerts.zip")
                )
                // The verified progress step is posted to the main loop rather than called on this
                // thread.
                AppGlobals.mainLoop().post(FunctionArgTask(istr::installProgress, "verifyed"))
                return diffPkg.filePath
            }
            // The result of startInstall is discarded and this case returns Unit.
            17 -> (receiver as PackageInstaller).startInstall()
            18 -> (receiver as PkgManager).start()
            19 -> (receiver as PkgManager).reload()
            20 -> (receiver as PkgManager).reload()
            21 -> {
                // Each stored value falls back to an empty default when absent, so didInited
                // always receives five non-null arguments, posted to the main loop.
                val mgr = receiver as PkgManager
                val serial = AppUpdateInfos.serializer()
                val updateInfos = mgr.store.getObject("pkg_app_update_infos", serial) as AppUpdateInfos?
                    ?: AppUpdateInfos("", emptyList())
                val romUpInfo = mgr.store.getObject(
                    "pkg_rom_update_infos2",
                    AppUpdateInfos.RomUpdateInfo.serializer()
                ) as AppUpdateInfos.RomUpdateInfo? ?: AppUpdateInfos.RomUpdateInfo.empty
                val whiteList = mgr.store.getObject("pkg_white_list", AppWhiteList.serializer()) as AppWhiteList?
                    ?: AppWhiteList.EMPTY
                // The slot mapping is derived from the update infos and white list just loaded, so
                // it must be built after both reads.
                val slotMapping = mgr.buildSlotMapping(updateInfos, whiteList)
                // A missing grant text becomes an empty string.
                val grants = mgr.store.getText("pkg_grant_permission") ?: ""
                AppGlobals.mainLoop().post(Arg5Task(mgr::didInited, updateInfos, romUpInfo, whiteList, slotMapping, grants))
            }
            22 -> PkgManager.sync(receiver as PkgManager)
            23 -> PkgManager.sync(receiver as PkgManager)
            24 -> (receiver as PkgManager).reload()
            25 -> (receiver as PkgManager).cleanup()
            28 -> {
                val mgr = receiver as ScreenEditScheduler
                // Scheduled state is cleared before sending, whether or not a request is actually
                // sent below.
                mgr.pendingCall = null
                mgr.scheduled = false
                val screenInfo = ScreenManager.getInstance().screenInfo()
                // No request is sent without screen info or when its id is 0.
                if (screenInfo != null && screenInfo.id != 0L) {
                    RequestQueue.startWithDefaults(
                        ScreenEditRequest(screenInfo, mgr.editType, mgr.editValue, HashMap(mgr.extras), mgr.flags),
                        CallbackDispatcher(15, mgr),
                        null,
                        null,
                        6
                    )
                }
            }
            else -> (receiver as ScreenManager).syncScreen()
        }
        return Unit
    }
}
