package app.http

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import app.binding.ParcelDecoder
import app.core.BoundDispatcher
import app.core.CallbackDispatcher
import sorting.ActionBuilder
import app.downloader.tasks.TaskInvoker
import app.netcore.EngineBase
import app.im.GetLoginInfoCommand
import app.im.ImManager
import app.ipc.SystemEventReceiver
import app.job.FunctionArgTask
import app.job.FunctionTask
import monitor.BrightnessConfig
import monitor.BrightnessManager
import monitor.CodecBlockMonitor
import app.monitor.CodecBlockState
import monitor.DamageRecord
import monitor.DiskMonitor
import monitor.MediaBlockMonitor
import monitor.MonochromeScreenChecker
import monitor.PackageDamageChecker
import org.jivesoftware.smack.MyXmppConnection as XmppConnection
import app.runtime.AppGlobals
import app.util6.ListUtils
import com.dorsazo.data.DiskInfo
import com.dorsazo.data.LoginInfo
import com.dorsazo.data.MediaBlockInfo
import com.dorsazo.data.MediaBlockRecord
import dorsazo.client.KeyValueStore
import java.io.File
import java.net.Socket

// One bound two-argument function reference; `kind` selects which target it stands for.
public class CallbackAdapter(arity: Int, receiver: Any?, owner: Class<*>?, name: String, signature: String, flags: Int, val kind: Int) : kotlin.jvm.internal.FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), (Any?, Any?) -> Any? {
    /**
     * Runs the target picked by kind. receiver is the bound object, cast to the type that target
     * needs. Most targets return Unit, but 6 and 9 return p1 and 11 and 15 return the login
     * result.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            0 -> {
                HttpServer.acceptLoop((receiver as HttpServer), p1, (p2 as Int))
                return Unit
            }
            1 -> {
                HttpServer.acceptLoop((receiver as HttpServer), p1, (p2 as Int))
                return Unit
            }
            2 -> {
                HttpServer2.sendErrorResponse((p1 as Socket), (p2 as HttpErrorResponse))
                return Unit
            }
            3 -> {
                val newState = (p2 as Int)
                val im = (receiver as ImManager)
                // p1 is the token that was current when the work started. A result from an older
                // token is dropped so it cannot overwrite the state.
                if (p1 === im.token) {
                    im.setState(newState)
                }
                return Unit
            }
            4 -> {
                val e = (p2 as Throwable)
                val im = (receiver as ImManager)
                im.reportError(p1, e)
                return Unit
            }
            5 -> {
                val e = (p2 as Throwable)
                val im = (receiver as ImManager)
                im.reportError(p1, e)
                return Unit
            }
            6 -> {
                val connection = (p2 as XmppConnection)
                ImManager.onConnectionResult((receiver as ImManager), p1, connection)
                // Returns the token (p1) rather than Unit, so whatever follows in the chain still
                // has it.
                return p1
            }
            7 -> {
                ImManager.onConnectionError((receiver as ImManager), p1, (p2 as Throwable?))
                return Unit
            }
            8 -> {
                val info = (p1 as LoginInfo?)
                val e = (p2 as Throwable?)
                val im = (receiver as ImManager)
                val msg = ("ImManager~ didReadLoginInfo, info:" + info + ", e:" + e)
                val tag = "im"
                if (ParcelDecoder.hasLogger()) ParcelDecoder.logWarning(tag, null, msg, null)
                e?.printStackTrace()
                if (info != null) {
                    val envToken = info.envToken
                    // A different env token means the cached login info belongs to another
                    // environment. The stored entry is removed and login info is fetched again,
                    // and this branch returns early so only one fetch is started.
                    if (envToken != im.mEnvToken) {
                        val tag2 = "im"
                        val msg2 = "ImManager~ fetchEnvInfo changed: ${envToken} -> ${im.mEnvToken}"
                        if (ParcelDecoder.hasLogger()) ParcelDecoder.logError(tag2, null, msg2, null)
                        KeyValueStore.remove(im.storage, arrayOf("im_login_info"))
                        EngineBase.startWithDefaults(GetLoginInfoCommand(), CallbackDispatcher(8, im), null, null, 6)
                        return Unit
                    } else {
                        im.setState(3)
                        im.loginInfo = info
                        im.applyLoginInfo(info)
                    }
                }
                // Reached when info is null or its env token matches. In both cases a new
                // GetLoginInfoCommand is started with this same callback (kind 8).
                EngineBase.startWithDefaults(
                        GetLoginInfoCommand(),
                        CallbackDispatcher(8, im),
                        null,
                        null,
                        6)
                return Unit
            }
            9 -> {
                val connection = (p2 as XmppConnection)
                ImManager.onConnectionResult((receiver as ImManager), p1, connection)
                return p1
            }
            10 -> {
                ImManager.onConnectionError((receiver as ImManager), p1, (p2 as Throwable?))
                return Unit
            }
            11 -> {
                val result = (p2 as LoginInfo)
                return ImManager.handleLoginResult((receiver as ImManager), p1, result)
            }
            12 -> {
                val conn = (p1 as XmppConnection?)
                val e = (p2 as Throwable?)
                ImManager.onLoginFailed((receiver as ImManager), conn, e)
                return Unit
            }
            13 -> {
                (receiver as ImManager).onPacketText(p1 as String, p2 as String)
                return Unit
            }
            14 -> {
                (receiver as ImManager).onPacketRaw(p1 as String, p2 as String)
                return Unit
            }
            15 -> {
                val result = (p2 as LoginInfo)
                return ImManager.handleLoginResult((receiver as ImManager), p1, result)
            }
            16 -> {
                val conn = (p1 as XmppConnection?)
                val e = (p2 as Throwable?)
                ImManager.onLoginFailed((receiver as ImManager), conn, e)
                return Unit
            }
            17 -> {
                val result = (p1 as Boolean?)
                val e = (p2 as Throwable?)
                val checker = (receiver as MonochromeScreenChecker)
                // Cleared first because startChecking below runs in every branch and schedules the
                // next check.
                checker.checkTask = null
                // An error and a null result are handled the same way: the black-screen streak is
                // reset and checking goes back to normal mode.
                if (e != null) {
                    checker.retryCount = 0
                    checker.mode = "normal"
                    checker.startChecking()
                    e.printStackTrace()
                } else if (result == null) {
                    checker.retryCount = 0
                    checker.mode = "normal"
                    checker.startChecking()
                } else {
                    if (result) {
                        // 黑屏
                        checker.retryCount += 1
                        // Both tests use ==, so each fires once per streak. The third black result
                        // in a row switches to detect-black mode, and the thirteenth sends
                        // "screen-black". Later results keep counting but trigger neither until a
                        // non-black result resets the count to 0.
                        if (checker.retryCount == 3) { // 重试三次后，进入黑屏探测模式。
                            checker.mode = "detect-black"
                            val msg = "screen black found, try to detect..."
                            val tag = "BootBlack"
                            if (ParcelDecoder.hasLogger()) ParcelDecoder.logVerbose(tag, null, msg, null)
                        }
                        if (checker.retryCount == 13) { // 实在确认不了，就让设备重启。
                            val tag = "BootBlack"
                            if (ParcelDecoder.hasLogger()) ParcelDecoder.logVerbose(tag, null, "Screen black detect, try to reboot device", null)
                            ParcelDecoder.logError("BootBlack", null, "reboot---", null)
                            ActionBuilder.messageCallback?.onMessage("screen-black")
                            ParcelDecoder.logVerbose("BootBlack", null, "Reboot failed!!!", null)
                        }
                    } else {
                        // 正常
                        checker.retryCount = 0
                        checker.mode = "normal"
                    }
                    // Checking is always rescheduled, whatever the result was.
                    checker.startChecking()
                }
                return Unit
            }
            18 -> {
                val config = (p1 as BrightnessConfig?)
                val e = (p2 as Throwable?)
                val manager = (receiver as BrightnessManager)
                // On error only a log line is written. The current config is kept and listeners
                // are not told.
                if (e != null) {
                    if (ParcelDecoder.hasLogger()) ParcelDecoder.logVerbose("BrightnessManager", e, "didGotBright, error", null)
                } else if (manager.config != config) {
                    val msg = ("didGotBright, config=" + config)
                    val tag = "BrightnessManager"
                    if (ParcelDecoder.hasLogger()) ParcelDecoder.logWarning(tag, null, msg, null)
                    manager.config = config!!
                    manager.notifyListeners()
                }
                return Unit
            }
            19 -> {
                val state = (p1 as CodecBlockState?)
                val e = (p2 as Throwable?)
                val monitor = (receiver as CodecBlockMonitor)
                // A null state keeps the existing fields. checkHealth3 runs either way.
                if (state != null) {
                    monitor.blockCount = state.playerPid
                    monitor.state = state.state
                }
                val msg = ("init with pid: " + monitor.blockCount + ", state: " + monitor.state)
                val tag = "T982CodecCauseKernelBlock"
                if (ParcelDecoder.hasLogger()) ParcelDecoder.logWarning(tag, null, msg, null)
                monitor.checkHealth3()
                return Unit
            }
            20 -> {
                val info = (p1 as MediaBlockInfo?)
                val e = (p2 as Throwable?)
                val monitor = (receiver as MediaBlockMonitor)
                // Held on the monitor while blockInfo is rebuilt, persisted and the monitor is
                // marked inited.
                synchronized(monitor) {
                    val tag = "DebugManager"
                    val msg = "inited..."
                    if (ParcelDecoder.hasLogger()) ParcelDecoder.logWarning(tag, null, msg, null)
                    e?.printStackTrace()

                    val allRecords = ArrayList<MediaBlockRecord>()

                    val bootToken = ActionBuilder.currentAuth().currentToken
                    if (info != null) {
                        // A different boot token means the device has restarted since the history
                        // was saved. The saved history is dropped and only the pending blocks are
                        // kept.
                        if (info.bootToken != bootToken) {
                            allRecords.addAll(monitor.pendingBlocks)
                            val rebootTag = "DebugManager"
                            val rebootMsg = "init, device reboot, clear block count..."
                            if (ParcelDecoder.hasLogger()) ParcelDecoder.logWarning(rebootTag, null, rebootMsg, null)
                            monitor.blockInfo = MediaBlockInfo(allRecords.size, bootToken, ListUtils.listHash(allRecords))
                        } else {
                            allRecords.addAll(info.blockHistory)
                            allRecords.addAll(monitor.pendingBlocks)
                            // Keeps only the newest 10 records by removing from the front. For
                            // example, 8 saved plus 5 pending gives 13, so the 3 oldest are
                            // removed.
                            var over = allRecords.size - 10
                            while (over > 0) {
                                allRecords.removeAt(0)
                                over--
                            }
                            monitor.blockInfo = MediaBlockInfo(allRecords.size, bootToken, ListUtils.listHash(allRecords))
                        }
                    } else {
                        monitor.blockInfo = MediaBlockInfo(monitor.pendingBlocks.size,
                                bootToken, ListUtils.listHash(monitor.pendingBlocks))
                    }

                    val storage = monitor.storage
                    // Persisted before the reboot check is posted, so that check runs after the
                    // current blockInfo is stored.
                    storage.put("debug_media_block_info",
                            storage.serializerFor(MediaBlockInfo.serializer()),
                            monitor.blockInfo)
                    app.runtime.AppGlobals.getApiScope().post(FunctionTask(TaskInvoker(0, monitor, MediaBlockMonitor::class.java, "rebootIfNeed", "rebootIfNeed()V", 0, 9)))
                    val screenFilter = IntentFilter()
                    screenFilter.addAction(Intent.ACTION_SCREEN_ON)
                    screenFilter.addAction(Intent.ACTION_SCREEN_OFF)
                    // The receiver is told only about later screen on/off changes, so the current
                    // screen state is read once just below.
                    app.runtime.AppGlobals.getAppContext().registerReceiver(SystemEventReceiver(7, monitor), screenFilter)
                    val powerManager = (app.runtime.AppGlobals.getAppContext().getSystemService(Context.POWER_SERVICE) as PowerManager)
                    monitor.setSystemMonitorEnabled(powerManager.isScreenOn)
                    // Marked inited last, after state, storage and the receiver are all in place.
                    monitor.markInited()
                }
                return Unit
            }
            21 -> {
                val disks = (p1 as List<DiskInfo>?)
                val e = (p2 as Throwable?)
                DiskMonitor.onDisksChecked((receiver as DiskMonitor), disks, e)
                return Unit
            }
            22 -> {
                val disks = (p1 as List<DiskInfo>?)
                val e = (p2 as Throwable?)
                DiskMonitor.onDisksChecked((receiver as DiskMonitor), disks, e)
                return Unit
            }
            23 -> {
                val disks = (p1 as List<DiskInfo>?)
                val e = (p2 as Throwable?)
                DiskMonitor.onDisksChecked((receiver as DiskMonitor), disks, e)
                return Unit
            }
            24 -> {
                val disks = (p1 as List<DiskInfo>?)
                val e = (p2 as Throwable?)
                val monitor = (receiver as DiskMonitor)
                // On error the monitor is not marked inited and no periodic check is started.
                if (e != null) {
                    e.printStackTrace()
                } else {
                    if (disks != null) {
                        // Keyed by path. If two entries share a path, the last one wins.
                        val targetMap = HashMap<String, DiskInfo>()
                        for (disk in disks) {
                            targetMap[disk.path] = disk
                        }
                        // A null list keeps the previous lastDisks.
                        monitor.lastDisks = targetMap
                    }
                    val msg = ("DiskMonitor~ inited: " + monitor.lastDisks)
                    val tag = "app"
                    if (ParcelDecoder.hasLogger()) ParcelDecoder.logWarning(tag, null, msg, null)
                    monitor.markInited()

                    // 开始循环检测
                    val task = FunctionTask(TaskInvoker(0, monitor, DiskMonitor::class.java,
                            "checkDisk", "checkDisk()Ljava/util/List;", 0, 12))
                            .then(CallbackAdapter(2, monitor, DiskMonitor::class.java,
                                    "didCheckDisk", "didCheckDisk(Ljava/util/List;Ljava/lang/Throwable;)V", 0, 22))
                    // Each checkDisk result goes to didCheckDisk (kind 22). The task is kept in
                    // checkTask so it can be reached later.
                    monitor.scheduler.post(task)
                    monitor.checkTask = task
                }
                return Unit
            }
            25 -> {
                val reason = (p1 as String?)
                val e = (p2 as Throwable?)
                val checker = (receiver as PackageDamageChecker)
                checker.pendingTask = null
                // Cleared before the retry task is built. The retry therefore passes this cleared
                // value, not the reason that just failed.
                checker.lastReason = ""
                // Success means both the reason and the error are null. Only then is damageCount
                // reset.
                if (reason == null && e == null) {
                    val tag = "PackageDamage"
                    val msg = "fixDamaged succeed, reset count"
                    if (ParcelDecoder.hasLogger()) ParcelDecoder.logWarning(tag, null, msg, null)
                    checker.damageCount = 0
                } else {
                    val msg = ("fixDamaged failed: " + reason + ", " + e)
                    val tag = "PackageDamage"
                    if (ParcelDecoder.hasLogger()) ParcelDecoder.logVerbose(tag, null, msg, null)

                    val checkTask = FunctionArgTask(BoundDispatcher(1, checker, PackageDamageChecker::class.java, "checkDamage", "checkDamage(Ljava/lang/String;)Ljava/util/List;", 0, 19), checker.lastReason)
                            .then(CallbackAdapter(2, checker, PackageDamageChecker::class.java, "didDamaged", "didDamaged(Ljava/util/List;Ljava/lang/Throwable;)V", 0, 27))
                    // Checks damage again 10 s later. The task is kept in pendingTask, which is
                    // cleared at the start of the next result.
                    app.runtime.AppGlobals.getApiScope().postDelayed(checkTask, 10000L)
                    checker.pendingTask = checkTask
                }
                return Unit
            }
            26 -> {
                val damagedPackages = (p1 as List<DamageRecord>?)
                val e = (p2 as Throwable?)
                PackageDamageChecker.handleDamageResult((receiver as PackageDamageChecker), damagedPackages)
                return Unit
            }
            27 -> {
                val damagedPackages = (p1 as List<DamageRecord>?)
                val e = (p2 as Throwable?)
                PackageDamageChecker.handleDamageResult((receiver as PackageDamageChecker), damagedPackages)
                return Unit
            }
            28 -> {
                val damageList = (p1 as List<DamageRecord>?)
                val e = (p2 as Throwable?)
                val checker = (receiver as PackageDamageChecker)
                val recordList = checker.records
                if (damageList != null) {
                    recordList.addAll(damageList)
                }
                // At most 3 records are kept. The oldest are removed first, together with their
                // log files. For example, 2 stored plus 3 new gives 5, so 2 are removed. History
                // is written back only when something was removed.
                if (recordList.size > 3) {
                    while (recordList.size > 3) {
                        val record = recordList.removeAt(0)
                        val logFile = File(checker.damagedFlagFile, record.logName)
                        if (logFile.exists()) {
                            logFile.delete()
                        }
                        val tag = "PackageDamage"
                        val msg = "trimHistory, remove record: " + record
                        if (ParcelDecoder.hasLogger()) ParcelDecoder.logWarning(tag, null, msg, null)
                    }
                    val listSerializer = ParcelDecoder.listSerializer(DamageRecord.serializer())
                    val store = checker.store
                    store.put("pkgdamage_history",
                            store.serializerFor(listSerializer),
                            recordList)
                }
                return Unit
            }
            else -> {
                val damagedPackages = (p1 as List<DamageRecord>?)
                val e = (p2 as Throwable?)
                PackageDamageChecker.handleDamageResult((receiver as PackageDamageChecker), damagedPackages)
                return Unit
            }
        }
    }

}
