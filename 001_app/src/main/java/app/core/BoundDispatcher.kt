/*
 * Routes a single-argument bound function call to one of several unrelated operations, chosen by
 * an integer case id fixed at construction. Each case casts the bound receiver and the argument p0
 * to its own types, then works on key-value storage, dispatch version records, downloaded resource
 * records and files, an HTTP server's connections, a brightness schedule parsed from JSON, or
 * package reinstallation. Results come back as Any?, with Unit for cases run only for their side
 * effects, so a caller must know which case it built in order to read the result. The cases share
 * no state; each one touches only the receiver and argument it is given.
 */
package app.core

import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.ConditionVariable
import android.os.RemoteException
import android.util.Log
import ashy.earl.downloader.data.Resource
import app.runtime.AppContext
import com.dorsazo.data.DispatchVersion
import app.range.TimeRules
import app.dispatch.DispatchManager as DispatchSync
import app.dispatch.DispatchConfigStore as DispatchVersionProvider
import app.dispatch.EnvToken
import app.downloader.tasks.LoadJob
import app.http.ClientSocket as Connection
import app.http.HttpErrorResponse as HandleException
import app.http.HttpServer2 as SimpleHttpServer
import app.job.FunctionTask
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.util.Calendar
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Ref
import kotlinx.serialization.builtins.ListSerializer
import dorsazo.client.KeyValueStore as KvStore
import monitor.BrightnessConfig
import monitor.BrightnessManager
import monitor.UninstallObserver as DeleteObserver
import monitor.InstallObserver
import monitor.PackageDamageChecker as PackageDamageFixer
import org.json.JSONObject
import adb.HomeResolver as PackageManagerProxy
import adb.SystemPropertiesModule as SystemPropsProxy
import app.media.TimeParser
import app.binding.BoundFunction as CallRunnable
import app.binding.ParcelDecoder as Utils

/**
 * A function reference whose receiver and caseId are fixed when it is built, so one class can
 * stand for many bound calls. If receiver or p0 is not the type a case expects, the cast in that
 * case throws ClassCastException.
 */
class BoundDispatcher(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    @JvmField val caseId: Int
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), (Any?) -> Any? {

    /**
     * Selects the branch by caseId and returns that branch's last expression as the result.
     */
    override fun invoke(p0: Any?): Any? {
        return when (caseId) {
            1 -> {
                val key = p0 as String
                (receiver as KvStore).getString(key)
            }
            // The array is spread into remove's vararg parameter, so every key in it is removed in
            // one call.
            2 -> {
                val args = p0 as Array<String>
                (receiver as KvStore).remove(*args)
            }
            3 -> {
                val data = p0 as String
                val self = receiver as DispatchSync
                // delayTask is cleared before check runs, so anything check stores into delayTask
                // is kept.
                self.delayTask = null
                self.check(data, false)
                Unit
            }
            4 -> {
                val info = p0 as String
                (receiver as DispatchVersionProvider).forceRefresh(info)
                Unit
            }
            // Moves a single legacy record under "dispatch_version" into the list kept under
            // "dispatch_version_2" and tags it with the given screen id. It returns the updated
            // list together with the stored env token, or EnvToken.DEFAULT when no token is
            // stored.
            5 -> {
                val screenId = (p0 as Number).toLong()
                val self = receiver as DispatchVersionProvider
                val kv = self.store
                var version = kv.getObject("dispatch_version", DispatchVersion.Companion.serializer()) as DispatchVersion?
                if (version != null) {
                    version = version.copy(screenId = screenId)
                    // The legacy key is removed once its value has been read and copied, so a
                    // later call finds version null.
                    kv.remove("dispatch_version")
                }
                val last = kv.getObject("dispatch_env_token", EnvToken.serializer()) as EnvToken? ?: EnvToken.DEFAULT
                val versionList = kv.getObject("dispatch_version_2", ListSerializer(DispatchVersion.Companion.serializer())) as List<DispatchVersion>?
                val finalList = if (versionList == null) {
                    if (version == null) emptyList() else listOf(version)
                } else {
                    // Example: stored screen ids [1, 2] and screenId 2 give index 1, so the entry
                    // at index 1 is replaced by the value held in version. With screenId 3 the
                    // index is -1 and the stored list is returned unchanged.
                    val index = versionList.indexOfFirst { it.screenId == screenId }
                    if (index == -1) {
                        versionList
                    } else {
                        // The replacement goes into a new ArrayList copy, so the list read from
                        // the store is not changed in place.
                        ArrayList<DispatchVersion?>(versionList).apply { set(index, version) }
                    }
                }
                Pair(finalList, last)
            }
            // Finishes a download record: strips "_tmp" from the file name, fills in the size,
            // saves the record and returns it.
            7 -> {
                val resource = p0 as Resource
                val self = receiver as LoadJob

                var tmpPath = resource.path
                if (tmpPath.endsWith("_tmp")) {
                    // 去掉文件名中的 "_tmp" 后缀
                    val tmpFile = java.io.File(tmpPath)
                    // replace removes every "_tmp" in the name, not only the suffix; for example
                    // "a_tmp" becomes "a".
                    val newFile = java.io.File(tmpFile.parent, tmpFile.name.replace("_tmp", ""), )
                    tmpFile.renameTo(newFile)
                    tmpPath = newFile.path
                }

                // A size above zero is kept; otherwise the file's length on disk is used, so a
                // record with size 0 and a 2048-byte file is saved with size 2048.
                val size = if (resource.size                    > 0) resource.size else java.io.File(tmpPath).length()
                val newResource = resource.copy(path = tmpPath, size = size);
                self.resourceDb.saveResource(newResource)
                newResource
            }
            // Picks at most one usable local copy among the records stored for the URL, deletes
            // every other record and its file, and returns the chosen record or null.
            8 -> {
                val url = p0 as String
                val self = receiver as LoadJob
                val db = self.resourceDb
                val resources = db.getResources(url)
                if (resources.isNotEmpty()) {
                    val tag = self.tag
                    var finishedResource: Resource? = null
                    for (item: Resource in resources) {
                        val localFile = java.io.File(item.path)
                        // Skips records whose file is missing, or whose file is longer than a
                        // known expected size.
                        if (!localFile.exists() || (item.size > 0 && localFile.length() > item.size)) {
                            continue;
                        }

                        // A temp file is only a fallback: the largest one seen so far is kept, but
                        // the loop goes on looking for a complete file.
                        if (item.path.endsWith("_tmp")) {
                            // 临时文件如果有多个，选择 size 较大的
                            if (finishedResource == null || localFile.length() > java.io.File(finishedResource.path).length()) {
                                finishedResource = item
                            }
                            continue
                        }

                        // A non-temp file counts as complete only when its size is known and the
                        // length on disk matches it exactly.
                        if (item.size <= 0 || localFile.length() != item.size) continue

                        // 忽略md5不匹配的过滤掉
                        val md5 = self.request.md5.ifEmpty { item.run {
                            if (!hasHeaders()) return@run ""
                            Resource.guessMd5FromHeaders(headerMap)
                        }}
                        if (md5.isNotEmpty()) {
                            // If the local md5 cannot be computed, localMd5 is empty and the file
                            // is accepted without comparison.
                            val localMd5 = Utils.fileMd5(localFile) ?: ""
                            if (localMd5.isNotEmpty() && localMd5 != md5) {
                                val msg = "LoadJob~ md5 mismatch, file=${localMd5} expected=${md5}, delete $localFile"
                                if (Utils.isLogEnabled()) Utils.logW(tag, null, msg, null)
                                db.deleteResource(item)
                                localFile.delete()
                                continue
                            }
                        }

                        // 不是 temp 的、文件md5匹配的优先
                        finishedResource = item
                        // The first complete non-temp match wins and replaces any temp candidate
                        // chosen earlier.
                        break;
                    }

                    if (finishedResource != null) {
                        val toDelete = ArrayList<Resource>()
                        for (it in resources) {
                            // Compared by identity, so only the chosen record object is kept and
                            // every other record, even one equal to it, is deleted.
                            if (finishedResource === it) continue
                            toDelete.add(it)
                        }
                        if (toDelete.isNotEmpty()) {
                            db.deleteResources(toDelete)
                            for (it in toDelete) {
                                val file = java.io.File(it.path)
                                if (!file.exists()) continue
                                if (file.delete()) {
                                    val msg = "LoadJob~ delete $file"
                                    if (Utils.isLogEnabled()) Utils.logD(tag, msg)
                                } else {
                                    val msg = "LoadJob~ can't delete $file"
                                    if (Utils.isLogEnabled()) Utils.logW(tag, null, msg, null)
                                }
                            }
                        }
                        finishedResource
                    } else {
                        // When no candidate was found, nothing is deleted.
                        null
                    }
                } else {
                    null
                }
            }
            // Cases 10 and 11 run the same call: the accepted socket is passed to the server's
            // request handler.
            10 -> {
                val socket = p0 as java.net.Socket
                SimpleHttpServer.handleRequest(receiver as SimpleHttpServer, socket)
                Unit
            }
            // Same handling as case 10.
            11 -> {
                val socket = p0 as java.net.Socket
                SimpleHttpServer.handleRequest(receiver as SimpleHttpServer, socket)
                Unit
            }
            // Timeout handling for a pending connection.
            12 -> {
                val it = p0 as Connection
                val self = receiver as SimpleHttpServer

                // The handler is cleared first, so the connection no longer refers to it.
                it.handler = null

                // 主动释放一次资源
                if (self.queue.remove(it)) {
                    val errMsg = "timeout";
                    // The timeout is reported to the client as 502 Bad Gateway.
                    val argErr = HandleException(HttpURLConnection.HTTP_BAD_GATEWAY, "", errMsg);
                    // The error answer is written on the handler thread, like a handled request.
                    self.handlerThread?.post(FunctionTask { SimpleHttpServer.sendErrorResponse(it.socket, argErr) })
                }
                Unit
            }
            // Parses a brightness setting from the JSON string: a fixed level, an optional
            // validity window, and per-day time periods with their own levels.
            15 -> {
                val jsonData = p0 as String
                receiver as BrightnessManager
                val array = JSONObject(jsonData).optJSONArray("data")
                // A missing or empty "data" array, or a missing deploy_info, yields
                // BrightnessConfig.DEFAULT.
                val info: BrightnessConfig = if (array == null || array.length() == 0) {
                    BrightnessConfig.DEFAULT
                } else {
                    val first = array.optJSONObject(0)
                    val deployInfo = first?.optJSONObject("deploy_info")
                    if (deployInfo == null) {
                        BrightnessConfig.DEFAULT
                    } else {
                        val brightness = deployInfo.optInt("brightness")
                        // The calendar is reset to 0 before each parse, so any field the parsers
                        // do not set keeps its epoch value.
                        val calendar = Calendar.getInstance(TimeRules.ShanghaiZone)
                        calendar.timeInMillis = 0L
                        val policy = deployInfo.optJSONObject("brightness_policy")
                        if (policy != null) {
                            val timeStart = policy.optString("time_start")
                            val timeEnd = policy.optString("time_end")
                            // A start or end string shorter than 17 characters gives 0. Otherwise
                            // the date is parsed first and the time is read from index 11 of the
                            // same string.
                            val start = if (timeStart.length < 17) {
                                0L
                            } else {
                                calendar.timeInMillis = 0L
                                TimeParser.parseDate(timeStart, calendar)
                                TimeParser.parseTime(11, timeStart, calendar)
                                calendar.timeInMillis
                            }
                            val end = if (timeEnd.length < 17) {
                                0L
                            } else {
                                calendar.timeInMillis = 0L
                                TimeParser.parseDate(timeEnd, calendar)
                                TimeParser.parseTime(11, timeEnd, calendar)
                                calendar.timeInMillis
                            }
                            // Each every_day entry becomes its own BrightnessConfig holding that
                            // period's bounds and brightness.
                            val everyDay = policy.optJSONArray("every_day")
                            val periods = ArrayList<BrightnessConfig>()
                            if (everyDay != null && everyDay.length() > 0) {
                                for (i in 0 until everyDay.length()) {
                                    val period = everyDay.optJSONObject(i)
                                    calendar.timeInMillis = 0L
                                    // "HH:mm:ss-HH:mm:ss"
                                    val range = period.optString("time_range")
                                    // Only ranges exactly 17 characters long are used, and any
                                    // other entry is dropped. For "HH:mm:ss-HH:mm:ss" the start
                                    // time is read at index 0 and the end at index 9, just after
                                    // the '-'.
                                    if (range.length == 17) {
                                        TimeParser.parseTime(0, range, calendar)
                                        val from = calendar.timeInMillis
                                        TimeParser.parseTime(9, range, calendar)
                                        val to = calendar.timeInMillis
                                        periods.add(BrightnessConfig(limitStart = from, limitEnd = to, fixed = period.optInt("brightness")))
                                    }
                                }
                            }
                            BrightnessConfig(start, end, brightness, periods)
                        } else {
                            // Without a brightness_policy, only the fixed brightness is set.
                            BrightnessConfig(fixed = brightness)
                        }
                    }
                }
                info
            }
            // Reinstalls each listed package from a copy of its own APK, one package at a time.
            // Returns null when every package is done, or an error string as soon as one fails.
            17 -> {
                val pkgList = p0 as List<String>
                receiver as PackageDamageFixer
                if (pkgList.isNotEmpty()) {
                    val startMsg = "fixDamaged: $pkgList"
                    if (Utils.isLogEnabled()) Utils.logI("PackageDamage", null, startMsg, null)
                    // The property is set to "1" here and set back to "0" in the finally block,
                    // which runs on every exit, including the early returns inside the loop.
                    SystemPropsProxy.getInstance().setProperty("persist.sys.debug", "1")
                    val packageManager = AppContext.context().packageManager
                    val manager = PackageManagerProxy.getInstance()
                    val variable = ConditionVariable(false)
                    val error = Ref.ObjectRef<String>()
                    try {
                    for (pkg in pkgList) {
                        // A package whose application info cannot be read is skipped and does not
                        // count as a failure.
                        val applicationInfo: ApplicationInfo = try {
                            packageManager.getApplicationInfo(pkg, 0)
                        } catch (e: Throwable) {
                            continue
                        }
                        val tryMsg = "fixDamaged[$pkg], try to reinstall: ${applicationInfo.sourceDir}..."
                        if (Utils.isLogEnabled()) Utils.logI("PackageDamage", null, tryMsg, null)
                        val file = File(applicationInfo.sourceDir)
                        val target = File(AppContext.context().cacheDir, "damage_$pkg.apk")
                        // The APK is copied to the cache before the delete, because the source
                        // path is no longer usable once the package has been deleted. The copy
                        // overwrites any earlier one with the same name.
                        file.copyTo(target, true)

                        // The condition is closed before each step, so the following block waits
                        // for that step's observer instead of returning at once because of an
                        // earlier open.
                        variable.close()
                        val deleteSession = AppContext.session()
                        manager.deletePackage(pkg, DeleteObserver(pkg, variable, deleteSession).stub, 0, Utils.currentUserId())
                        // Waits up to 60 seconds for the delete; after a timeout, the install is
                        // still tried.
                        variable.block(60000L)

                        val installSession = AppContext.session()
                        val installObserver = InstallObserver(pkg, error, variable, installSession)
                        variable.close()
                        // 1048578 = 0x100002
                        if (!manager.installApk(Uri.fromFile(target), installObserver.observer, 1048578, AppContext.packageName())) {
                            val failMsg = "fixDamaged[$pkg] failed"
                            if (Utils.isLogEnabled()) Utils.logE("PackageDamage", null, failMsg, null)
                            // A rejected install request stops the loop at once and returns
                            // "install-<pkg>-failed".
                            return "install-$pkg-failed"
                        }
                        // Waits up to 10 minutes for the install result, then reads the error the
                        // install observer may have stored in error.
                        variable.block(600000L)
                        val failure = error.element
                        if (failure != null) {
                            val failMsg = "fixDamaged[$pkg] failed: $failure"
                            if (Utils.isLogEnabled()) Utils.logE("PackageDamage", null, failMsg, null)
                            // The first package whose install reports an error ends the run, and
                            // packages after it are not attempted.
                            return error.element
                        }
                    }
                    } finally {
                    SystemPropsProxy.getInstance().setProperty("persist.sys.debug", "0")
                    }
                    if (Utils.isLogEnabled()) Utils.logI("PackageDamage", null, "fixDamaged, all pkg fixed!", null)
                    null
                } else {
                    null
                }
            }
            // All three case ids run the same damage check on the string argument and return its
            // result.
            18, 19, 20 -> {
                val arg = p0 as String
                (receiver as PackageDamageFixer).checkDamage(arg)
            }
            // Only the caseIds built in this program are kept (3, 5, 7, 8, 10-12, 15, 17-20, 1-2 for
            // the key-value store); any other caseId is a wiring mistake.
            else -> throw IllegalArgumentException("BoundDispatcher: unknown caseId $caseId")
        }
    }
}
