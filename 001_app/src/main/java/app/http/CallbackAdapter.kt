/*
 * Dispatches two-argument callbacks through one class: each instance holds a receiver object and
 * an integer kind, and invoke casts the receiver and both arguments to the types that kind expects
 * before calling into it. The targets are the HTTP accept loop, HTTP error replies,
 * instant-messaging state and error reports, brightness config updates, codec block state, and the
 * package-damage repair and history flow. Kind 25 builds a new adapter of kind 27, so a failed
 * repair leads to a delayed check whose result comes back through this same class. If an argument
 * does not match the chosen kind, the cast throws ClassCastException at the call.
 */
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
     * needs. Every target returns Unit.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            0 -> {
                // Kinds 0 and 1 make the same call: p1 is the server token and p2 the port.
                // acceptLoop returns at once when p1 no longer matches the server's current token.
                HttpServer.acceptLoop((receiver as HttpServer), p1, (p2 as Int))
                return Unit
            }
            1 -> {
                HttpServer.acceptLoop((receiver as HttpServer), p1, (p2 as Int))
                return Unit
            }
            2 -> {
                // p1 is the client socket the error reply is written to, and p2 carries the error
                // response.
                HttpServer2.sendErrorResponse((p1 as Socket), (p2 as HttpErrorResponse))
                return Unit
            }
            3 -> {
                val newState = (p2 as Int)
                val im = (receiver as ImManager)
                // Identity check: a state change carrying a token that has since been replaced is
                // dropped, so late callbacks from an old session cannot overwrite the current
                // state.
                if (p1 === im.token) {
                    im.setState(newState)
                }
                return Unit
            }
            4 -> {
                val e = (p2 as Throwable)
                val im = (receiver as ImManager)
                // p1 must be non-null here; a null p1 throws NullPointerException before
                // reportError is reached.
                im.reportError(p1!!, e)
                return Unit
            }
            5 -> {
                val e = (p2 as Throwable)
                val im = (receiver as ImManager)
                im.reportError(p1!!, e)
                return Unit
            }
            18 -> {
                val config = (p1 as BrightnessConfig?)
                val e = (p2 as Throwable?)
                val manager = (receiver as BrightnessManager)
                // An error is only logged and leaves the stored config and listeners untouched.
                // Listeners are notified only when a new config arrives that is not equal to the
                // stored one.
                if (e != null) {
                    if (ParcelDecoder.hasLogger()) ParcelDecoder.logVerbose("BrightnessManager", e, "didGotBright, error", null)
                } else if (manager.config != config) {
                    val msg = ("didGotBright, config=" + config)
                    val tag = "BrightnessManager"
                    if (ParcelDecoder.hasLogger()) ParcelDecoder.logWarning(tag, null, msg, null)
                    // With no error, config is expected to be non-null; if it is null and differs
                    // from the stored value, the !! assertion throws.
                    manager.config = config!!
                    manager.notifyListeners()
                }
                return Unit
            }
            19 -> {
                val state = (p1 as CodecBlockState?)
                val e = (p2 as Throwable?)
                val monitor = (receiver as CodecBlockMonitor)
                // A null state keeps the monitor's previous values, but the log line and
                // checkHealth3 still run in both cases.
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
            25 -> {
                val reason = (p1 as String?)
                val e = (p2 as Throwable?)
                val checker = (receiver as PackageDamageChecker)
                // Both fields are reset before the outcome is examined, so the finished task is no
                // longer recorded as pending, whatever the result.
                checker.pendingTask = null
                checker.lastReason = ""
                // Success means both the reason and the error are null; any other combination
                // counts as a failure.
                if (reason == null && e == null) {
                    val tag = "PackageDamage"
                    val msg = "fixDamaged succeed, reset count"
                    if (ParcelDecoder.hasLogger()) ParcelDecoder.logWarning(tag, null, msg, null)
                    checker.damageCount = 0
                } else {
                    val msg = ("fixDamaged failed: " + reason + ", " + e)
                    val tag = "PackageDamage"
                    if (ParcelDecoder.hasLogger()) ParcelDecoder.logVerbose(tag, null, msg, null)

                    // The delayed check runs with the lastReason cleared just above. Its list and
                    // error are then passed to a new adapter of kind 27, which forwards them to
                    // didDamaged.
                    val checkTask = FunctionArgTask(BoundDispatcher(1, checker, PackageDamageChecker::class.java, "checkDamage", "checkDamage(Ljava/lang/String;)Ljava/util/List;", 0, 19), checker.lastReason)
                            .then(CallbackAdapter(2, checker, PackageDamageChecker::class.java, "didDamaged", "didDamaged(Ljava/util/List;Ljava/lang/Throwable;)V", 0, 27))
                    // The check runs after 10000 ms on the API scope and is recorded in
                    // pendingTask, which the next pass through this kind clears.
                    app.runtime.AppGlobals.getApiScope().postDelayed(checkTask, 10000L)
                    checker.pendingTask = checkTask
                }
                return Unit
            }
            27 -> {
                (receiver as PackageDamageChecker).didDamaged(p1 as List<String>?, p2 as Throwable?)
                return Unit
            }
            28 -> {
                val damageList = (p1 as List<DamageRecord>?)
                val e = (p2 as Throwable?)
                val checker = (receiver as PackageDamageChecker)
                // records is changed in place, so the trimmed list stays on the checker for later
                // calls.
                val recordList = checker.records
                if (damageList != null) {
                    recordList.addAll(damageList)
                }
                // Only the newest three records are kept. For example, with three stored and two
                // added, size is 5, so the two oldest are removed from the front and their log
                // files under damagedFlagFile are deleted.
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
                    // History is written to the store only when trimming took place; a list that
                    // stays at three or fewer entries is not saved by this branch.
                    val listSerializer = ParcelDecoder.listSerializer(DamageRecord.serializer())
                    val store = checker.store
                    store.put("pkgdamage_history",
                            store.serializerFor(listSerializer),
                            recordList)
                }
                return Unit
            }
            else -> {
                // Every kind that is built has its own branch above.
                throw IllegalArgumentException("CallbackAdapter: no target for kind $kind")
            }
        }
    }

}
