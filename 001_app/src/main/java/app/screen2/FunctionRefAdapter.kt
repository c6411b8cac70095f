/*
 * Routes one three-argument callable to one of several target methods, chosen by the integer kind
 * passed at construction. invoke casts the bound receiver and the three arguments to the types
 * that kind expects, and kinds 6 and 9 reorder the arguments before the call. Kind 5 is the only
 * one whose result is returned; every other kind yields Unit, and an unknown kind throws
 * IllegalArgumentException. Kind 10 is an inline initialisation routine for PackageReporter that
 * loads saved report state, reconciles it with installed packages, persists changes, attaches
 * listeners and then replays earlier reports.
 */
package app.screen2

import android.content.IntentFilter
import android.provider.Settings
import app.binding.ParcelDecoder as Logs
import app.console.EthConfigCmd
import net.ConnectionConfig
import app.data.AppPackageInfo
import monitor.BrightnessConfig
import monitor.BrightnessManager
import monitor.BrightnessRecord
import monitor.SystemManager
import app.util4.Helpers
import app.im.ImManager
import app.message.ImMessage
import app.data.InstallStateNames as StringFormat
import app.pkg3.PackageReporter
import app.shell.LogSender
import app.runtime.AppGlobals
import app.service.StringUtils
import app.core.ScreenshotTask
import app.core.ThirdpartReportManager
import org.jivesoftware.smack.MyXmppConnection as XmppConnection
import com.dorsazo.data.ReportInfo
import com.dorsazo.data.ScreenInfo
import dorsazo.client.KeyValueStore
import dorsazo.client.PayloadSerializer
import java.util.ArrayList
import java.util.HashMap

/**
 * Bound three-argument function reference; [kind] selects the target method.
 */
class FunctionRefAdapter(arity :Int, boundReceiver: Any?, ownerType: Class<*>?, name: String, signature: String, flags:Int, @JvmField val kind:Int)
    : kotlin.jvm.internal.FunctionReferenceImpl(arity, boundReceiver, ownerType, name, signature, flags)
    , Function3< Any?, Any?, Any?, Any?>{

    /**
     * A wrong receiver or argument type fails here with ClassCastException, because every branch
     * uses unchecked casts.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        when(kind) {
            0 -> setScreenInfo(receiver as ScreenClient, p1 as ScreenInfo, p2 as String, p3 as Boolean)
            1 -> ScreenshotTask.onError(receiver as ScreenshotTask, p1, p2 as List<*>?, p3 as Throwable?)
            2 -> ScreenshotTask.onError(receiver as ScreenshotTask, p1, p2 as List<*>?, p3 as Throwable?)
            3 -> ThirdpartReportManager.recordReport2(receiver as ThirdpartReportManager, p1 as String, p2 as Boolean, p3 as String)
            4 -> ThirdpartReportManager.recordReport2(receiver as ThirdpartReportManager, p1 as String, p2 as Boolean, p3 as String)
            // This is the only branch that returns the callee's result; all others fall through to
            // the Unit return at the end.
            5 -> return (receiver as KeyValueStore).dispatch(p1 as String, p2 as PayloadSerializer, p3)
            // The callee takes the arguments in the order p2, p3, p1, so the first invoke argument
            // is passed last.
            6 -> (receiver as ImManager).dispatchMessage(p2 as String, p3 as String, p1 as Any)
            7 -> {
                var name = p1 as String
                var body = p2 as String
                var w = p3 as XmppConnection
                // Kind 7 builds a message from p1, adds p2 as its body and sends it over the
                // connection passed as p3.
                var msg = ImMessage(name)
                msg.addField("", body)
                try {
                    w.send(msg)
                } catch (e: Throwable) {
                    // A send failure is swallowed and only logged at verbose level when debug
                    // logging is on, so the caller never sees it.
                    val text = "ImManager~ sendMsg error: $e"
                    if (Logs.isDebugEnabled()) {
                        Logs.logVerbose("im", null, text, null)
                    }
                }
            }
            // Same as BrightnessManager.didInit (which also registers the screen listener and marks inited).
            8 -> (receiver as BrightnessManager).didInit(p1 as BrightnessConfig, p2 as List<BrightnessRecord>, p3 as BrightnessRecord?)
            9 -> {
                var name = p1 as String
                // Any Number is accepted and truncated with toInt, so a Long timer id passes too;
                // the name is moved to the last parameter.
                var first = (p2 as Number).toInt()
                var second = (p3 as Number).toInt()
                (receiver as SystemManager).cancelTimer(first, second, name)
            }
            10 -> {
                var screens = p1 as List<AppPackageInfo>
                var reportAppInfos = p2 as List<ReportInfo>
                var lastReports = p3 as List<ReportInfo>
                val m = receiver as PackageReporter
                val text = "PkgReporter~ didInited, " + screens.size + " screen apps, " + reportAppInfos.size +
                        " pending report"
                if (Logs.isDebugEnabled()) {
                    Logs.logInfo("package", null, text, null)
                }
                val pending = m.pendingReports
                // The entries queued before init are copied before clearing, so they can be
                // reported again once the reporter is marked inited.
                val previous = ArrayList(pending.values)
                pending.clear()
                // associateBy keeps the last entry when two apps share a packageName.
                m.screenApps = screens.associateBy { it.packageName }
                for (info in reportAppInfos) {
                    // Pending and last reports are keyed by pkg, so a later duplicate replaces an
                    // earlier one.
                    pending[info.pkg] = info
                }
                val last = m.lastReports
                for (info in lastReports) {
                    last[info.pkg] = info
                }
                m.refresh("init")
                val tracker = m.packageTracker
                // ensureMainThread runs before each access to the tracker: once before reading its
                // packages and once before adding to its listeners.
                StringUtils.ensureMainThread()
                val installed = tracker.packages
                val updated = HashMap<String, ReportInfo>()
                for (info in pending.values) {
                    val pkg = info.pkg
                    // Pending reports for packages that are not installed are left unchanged.
                    val app = installed[pkg] ?: continue
                    val to = info.to
                    val cmp = Helpers.parseVersion(app.versionName).compareTo(Helpers.parseVersion(to))
                    val state = app.state
                    // The && binds before the ||, so state 3 qualifies whatever the version. For
                    // example, state 3 with an older installed version becomes a state 4 record,
                    // while state 4 needs the installed version to be at least the target.
                    if (cmp >= 0 && state == 4 || state == 3) {
                        updated[app.packageName] = ReportInfo(pkg, info.from, to, 4, "")
                    }
                }
                if (!updated.isEmpty()) {
                    // Updated records overwrite their pending entries, and the whole pending list
                    // is written back under pkg_pending_report before an app-changed report is
                    // requested.
                    pending.putAll(updated)
                    val all = ArrayList<ReportInfo>(pending.size)
                    for (entry in pending.entries) {
                        all.add(entry.value)
                    }
                    val serializer = Logs.listSerializer(ReportInfo.serializer())
                    val store = m.store
                    store.put("pkg_pending_report", store.serializerFor(serializer), all)
                    m.requestReport("app-changed", false)
                }
                // The init report is requested whether or not anything changed.
                m.requestReport("init", false)
                val listener = m.packageListener
                StringUtils.ensureMainThread()
                tracker.listeners.add(listener)
                m.screenSource.addScreenListener(m.screenListener)
                m.markInited()
                // Reports captured before the clear are sent only after markInited, using their
                // original fields.
                for (info in previous) {
                    m.report(info.pkg, info.from, info.to, info.state, info.desc)
                }
            }
            11 -> (receiver as EthConfigCmd).maybeRollback(p1 as LogSender?, p2 as String, p3 as ConnectionConfig)
            // Kinds 12 and up are built nowhere (the AB-rom state callback lives in
            // app.console.PackageInstaller).
            else -> throw IllegalArgumentException("FunctionRefAdapter: unknown kind $kind")
        }
        // Every kind except 5 ends here.
        return Unit
    }

}
