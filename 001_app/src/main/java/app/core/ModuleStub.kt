/*
 * Serves nine Binder interfaces from one class. Each public constructor fixes a numeric kind, a
 * target object and the descriptor that attachInterface registers, and onTransact switches on that
 * kind to decode parcels for the matching interface. Kinds 2, 6 and 7 go to private
 * handle…Transact helpers, and the other kinds are decoded inline. Most branches check the
 * interface token, answer the descriptor query, read arguments in the order the client wrote them
 * and write a no-exception header before any result. Work runs on the Binder thread or is posted
 * to AppGlobals.mainScope, and helpers that read the calling uid or pid must be called inside the
 * incoming transaction.
 */
package app.core

import android.os.Binder
import android.os.Build
import android.os.ConditionVariable
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.util.Log
import app.binding.ParcelDecoder
import app.binding.ValueBinding
import app.data.ApkInfo
import app.data.AppInfo
import app.data.EventFile
import app.data.WhiteList
import app.debug.callback.DebugCallbackProxy
import app.dispatch.DispatchService
import app.dispatch.callback.DispatchCallbackProxy
import app.job.FunctionArgTask
import app.job.FunctionTask
import app.media.PackageNameCache
import app.network2.NetworkHelper
import app.openapi.BridgeDeathRecipient
import app.openapi.ClientEntry
import app.openapi.DebugOpenApi
import app.openapi.ShellCallbackStub
import app.aidl.Closer
import app.pkg.PkgCallbackProxy
import app.pkg2.LogRecord
import app.pkg2.ServiceHolder
import app.pkg3.DeviceService
import app.recovery.BackgroundTask
import app.runtime.AppGlobals
import adb.ControlModule
import adb.RuntimeProcess
import com.dorsazo.module.shell.ShellData
import com.dorsazo.open_bridge.CmdInfo
import com.dorsazo.report.ReportService
import com.dorsazo.server.netcore.TimezoneService
import com.dorsazo.server.report.ReportService2
import ipc.LogEntry
import monitor.CodecBlockMonitor
import openbridge.ipc.ShellCallbackProxy
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import org.json.JSONArray
import kotlin.jvm.internal.Ref

/**
 * kind picks the branch in onTransact, and each branch casts target to the type its constructor
 * accepted. A kind must therefore only ever be paired with that type, which the private primary
 * constructor enforces because only the typed secondary constructors can reach it.
 */
class ModuleStub private constructor(
    val kind: Int,
    val target: Any,
    descriptor: String,
) : Binder(), IInterface {
    init {
        // Registering the descriptor lets queryLocalInterface in this process return this object
        // directly, so same-process callers skip parcel marshalling.
        attachInterface(this, descriptor)
    }

    /**
     * Kind 6: a one-call timezone lookup, handled by handleTimezoneTransact.
     */
    constructor(service: TimezoneService) : this(
        6,
        service,
        "com.dorsazo.netcore.IWebViewTimezone"
    )

    /**
     * Kind 4: control callback whose log entries go to the listener's file logger, decoded inline
     * in onTransact.
     */
    constructor(module: ControlModule) : this(4, module, "ashy.earl.valberen.module.IControlCallback")

    /**
     * Kind 1: report service taking a client binder and JSON event arrays.
     */
    constructor(service: ReportService) : this(1, service, "com.dorsazo.server.aidl.IReportService")

    /**
     * Kind 7: debug API for shell callbacks, commands and module requests, handled by
     * handleDebugApiTransact.
     */
    constructor(debugApi: DebugOpenApi) : this(
        7,
        debugApi,
        "com.dorsazo.open_bridge.IDebugApi"
    )

    /**
     * Kind 0: debug module that takes callbacks and hang or ANR notices from client processes.
     */
    constructor(shell: ShellService) : this(
        0,
        shell,
        "com.dorsazo.module.debug.IDebugModule"
    )

    /**
     * Kind 3: report module whose events may carry files that are zipped before reporting.
     */
    constructor(reportModule: ReportService2) : this(
        3,
        reportModule,
        "com.dorsazo.module.report.IReportModule"
    )

    /**
     * Kind 2: dispatch module, handled by handleDispatchTransact.
     */
    constructor(dispatch: DispatchService) : this(
        2,
        dispatch,
        "com.dorsazo.module.dispatch.IDispatchModule"
    )

    /**
     * Kind 8: package module serving app configs, update statuses, file listings and file
     * descriptors.
     */
    constructor(device: DeviceService) : this(
        8,
        device,
        "com.dorsazo.module.pkg.IPkgModule"
    )

    /**
     * Kind 5: process callback that forwards a state int to RuntimeProcess.
     */
    constructor(process: RuntimeProcess) : this(5, process, "ashy.earl.valberen.module.IProcessCallback")

    /**
     * The stub is its own binder, so callers that obtain it as an IInterface get the same object
     * back.
     */
    override fun asBinder(): IBinder = this

    /**
     * Kind 2 calls: code 1 returns the manager's current info, codes 2 and 3 register a dispatch
     * callback, and code 4 returns the list of dispatch versions.
     */
    private fun handleDispatchTransact(code: Int, data: Parcel, reply: Parcel, flags: Int): Boolean {
        // Only user call codes, 1 through 0xFFFFFF, carry an interface token. Platform codes such
        // as the descriptor query arrive without one, so enforcing the token on them would read
        // the wrong data and fail.
        if (code in 1..0xFFFFFF) {
            data.enforceInterface("com.dorsazo.module.dispatch.IDispatchModule")
        }
        // Platform interface-descriptor query: the reply holds only the descriptor string, with no
        // exception header before it.
        if (code == 1598968902) {
            reply.writeString("com.dorsazo.module.dispatch.IDispatchModule")
            return true
        }
        when (code) {
            1 -> {
                val dispatch = target as DispatchService
                val info = dispatch.manager.currentInfo()
                reply.writeNoException()
                // Nullable parcelable convention: a 1 followed by the object, or a lone 0, which
                // the client must read before the object. Flag 1 marks the write as a return
                // value.
                if (info != null) {
                    reply.writeInt(1)
                    info.writeToParcel(reply, 1)
                } else {
                    reply.writeInt(0)
                }
                return true
            }

            2 -> {
                val binder = data.readStrongBinder()
                val callback = binder?.let {
                    val local = it.queryLocalInterface("com.dorsazo.module.dispatch.IDispatchCallback")
                    // An in-process binder that already is a proxy is reused. Anything else is
                    // wrapped in a new proxy around the remote binder. A null binder leaves
                    // callback null, so nothing is registered, yet the client still gets a success
                    // reply.
                    if (local != null && local is DispatchCallbackProxy) local else DispatchCallbackProxy().apply { remote = it }
                }
                if (callback != null) {
                    (target as DispatchService).callbacks.register(callback, 0)
                }
                reply.writeNoException()
                return true
            }

            3 -> {
                val binder = data.readStrongBinder()
                val callback = binder?.let {
                    val local = it.queryLocalInterface("com.dorsazo.module.dispatch.IDispatchCallback")
                    if (local != null && local is DispatchCallbackProxy) local else DispatchCallbackProxy().apply { remote = it }
                }
                // Code 3 differs from code 2 only in carrying the registration flags; code 2
                // always registers with 0.
                val flagsValue = data.readInt()
                if (callback != null) {
                    (target as DispatchService).callbacks.register(callback, flagsValue)
                }
                reply.writeNoException()
                return true
            }

            4 -> {
                val info = (target as DispatchService).manager
                // The list is fetched while holding the manager's monitor, but its size and
                // elements are written after the lock is released.
                val list = synchronized(info) { info.dispatchVersions }
                reply.writeNoException()
                // Written as a count followed by a null flag per element. For example, [a, null]
                // is sent as 2, 1, a, 0.
                reply.writeInt(list.size)
                for (item in list) {
                    if (item != null) {
                        reply.writeInt(1)
                        item.writeToParcel(reply, 1)
                    } else {
                        reply.writeInt(0)
                    }
                }
                return true
            }

            else -> return super.onTransact(code, data, reply, flags)
        }
    }

    /**
     * Loads the ipip.net address page in a WebView on the main loop; JsInfoBridge parses its
     * "yourInfo" text into service.zoneInfo and opens ready (on every path).
     */
    private fun lookupZoneInWebView(service: TimezoneService, ready: ConditionVariable) {
        // The service serves as the WebView's context. The caller posts this method to
        // AppGlobals.mainScope rather than running it on the Binder thread.
        val webView = android.webkit.WebView(service)
        // JavaScript has to be enabled both for the script injected in onPageFinished and for its
        // call into the bridge.
        webView.settings.javaScriptEnabled = true
        // Exposes the bridge to page scripts under the name infoBridge, which the injected script
        // calls as infoBridge.gotInfo.
        webView.addJavascriptInterface(app.netcore2.JsInfoBridge(service, ready), "infoBridge")
        webView.webViewClient = object : android.webkit.WebViewClient() {
            // After load, the script takes text from the first element with class or id yourInfo
            // and falls back to the whole body text. In either case it passes exactly one string
            // to the bridge.
            override fun onPageFinished(view: android.webkit.WebView, url: String?) {
                view.evaluateJavascript(
                    "(function(){var e=document.querySelector('.yourInfo')||document.getElementById('yourInfo');" +
                        "infoBridge.gotInfo(e?e.innerText:document.body.innerText);})()", null
                )
            }
        }
        webView.loadUrl("https://www.ipip.net/ip.html")
    }

    /**
     * Kind 6 has only code 1. The page lookup is posted to the main scope while this Binder thread
     * waits up to the caller's timeout, and then the call returns whatever zoneInfo the service
     * holds at that moment.
     */
    private fun handleTimezoneTransact(code: Int, data: Parcel, reply: Parcel, flags: Int): Boolean {
        if (code in 1..0xFFFFFF) {
            data.enforceInterface("com.dorsazo.netcore.IWebViewTimezone")
        }
        if (code == 1598968902) {
            reply.writeString("com.dorsazo.netcore.IWebViewTimezone")
            return true
        }
        if (code != 1) {
            return super.onTransact(code, data, reply, flags)
        }
        // The timeout is in milliseconds. scheduleDie gets 5000 ms more than the wait; for
        // example, a timeout of 3000 passes 8000.
        val timeout = data.readLong()
        (target as TimezoneService).scheduleDie(5000 + timeout)
        val condition = ConditionVariable(false)
        val service = target as TimezoneService
        AppGlobals.mainScope.post(FunctionTask { lookupZoneInWebView(service, condition) })
        // Returns once the bridge opens the condition or the timeout passes. In the second case
        // zoneInfo may still be null, and null is answered with the lone 0 flag.
        condition.block(timeout)
        val info = target as TimezoneService
        // zoneInfo is read and logged under the service's monitor, and the value captured there is
        // what gets written.
        val zoneInfo = synchronized(info) {
            Log.e("TimezoneService", "waitForResult: ${info.zoneInfo}")
            info.zoneInfo
        }
        reply.writeNoException()
        if (zoneInfo != null) {
            reply.writeInt(1)
            zoneInfo.writeToParcel(reply, 1)
        } else {
            reply.writeInt(0)
        }
        return true
    }

    /**
     * Kind 7 calls: code 1 registers a shell callback, code 2 registers one command, and code 3
     * forwards a module request. All three key their state on the calling uid.
     */
    private fun handleDebugApiTransact(code: Int, data: Parcel, reply: Parcel, flags: Int): Boolean {
        if (code in 1..0xFFFFFF) {
            data.enforceInterface("com.dorsazo.open_bridge.IDebugApi")
        }
        if (code == 1598968902) {
            reply.writeString("com.dorsazo.open_bridge.IDebugApi")
            return true
        }
        when (code) {
            1 -> {
                val binder = data.readStrongBinder()
                val callback = binder?.let {
                    val local = it.queryLocalInterface("com.dorsazo.open_bridge.IShellCallback")
                    if (local != null && local is ShellCallbackProxy) local else ShellCallbackProxy().apply { remote = it }
                }
                // This int becomes the client's protocolVersion in registerShellCallback.
                val flagsValue = data.readInt()
                registerShellCallback(callback, flagsValue)
                reply.writeNoException()
                return true
            }

            2 -> {
                // Nullable CmdInfo, using the same flag convention as replies: a nonzero int
                // followed by the object, or 0.
                val info = if (data.readInt() != 0) CmdInfo.CREATOR.createFromParcel(data) else null
                sendCmdInfo(info)
                reply.writeNoException()
                return true
            }

            3 -> {
                val domain = data.readString()
                val route = data.readString()
                val silent = data.readInt() != 0
                val tag = data.readString()
                // Optional shell data with a file descriptor, name and size, read only when its
                // flag is nonzero.
                val openData = if (data.readInt() != 0) {
                    com.dorsazo.open_bridge.ShellData.CREATOR.createFromParcel(data)
                } else {
                    null
                }

                if (domain != null && route != null) {
                    // The calling uid keys the clients table. A request from a uid that never
                    // registered through code 1, or whose entry is disabled, is dropped, and the
                    // caller still gets a success reply.
                    val caller = Binder.getCallingUid()
                    val debugApi = target as DebugOpenApi
                    val entry = synchronized(debugApi.clients) {
                        debugApi.clients.get(caller)
                    }
                    if (entry != null && entry.enabled) {
                        // The bridge's ShellData is converted to the shell module's type field by
                        // field: descriptor, name and size.
                        val shell = if (openData != null) {
                            ShellData(openData.pfd, openData.name, openData.size)
                        } else {
                            null
                        }
                        val listener = debugApi.shellService.listener
                        // With no listener set, the request is dropped without notice.
                        listener?.handleModule(domain, route, silent, tag, shell)
                    }
                }
                reply.writeNoException()
                return true
            }

            else -> return super.onTransact(code, data, reply, flags)
        }
    }

    /**
     * Keeps one client per calling uid, so a later registration from the same uid is ignored even
     * when it brings a different callback or version. The entry is stored only after linkToDeath
     * succeeds. This must run inside the incoming transaction, because it reads the uid from
     * Binder.
     */
    fun registerShellCallback(callback: ShellCallbackProxy?, protocolVersion: Int) {
        if (callback == null) return
        val caller = Binder.getCallingUid()
        // The package name is resolved before taking the lock and is stored in the entry even when
        // the entry is not created.
        val packageName = PackageNameCache.getPackageNameForUid(caller)
        val debugApi = target as DebugOpenApi
        synchronized(debugApi.clients) {
            if (debugApi.clients.get(caller) == null) {
                val entry = ClientEntry(caller, packageName, ShellCallbackStub(callback), protocolVersion)
                try {
                    // The death recipient is given both the API object and the entry. linkToDeath
                    // throws if the remote process is already gone, and in that case nothing is
                    // stored.
                    callback.remote.linkToDeath(BridgeDeathRecipient(debugApi, entry), 0)
                } catch (e: Throwable) {
                    return
                }
                debugApi.clients.put(caller, entry)
                // applyDomain runs while the clients lock is still held, right after the entry
                // becomes visible in the table.
                DebugOpenApi.applyDomain(debugApi, entry)
            }
        }
    }

    /**
     * Registers one command under the caller's domain. The first command from a client also
     * registers that client's domain and bridge with the shell service, which entry.registered
     * records so it happens only once per entry.
     */
    fun sendCmdInfo(info: CmdInfo?) {
        val caller = Binder.getCallingUid()
        val debugApi = target as DebugOpenApi
        val entry = synchronized(debugApi.clients) {
            debugApi.clients.get(caller)
        }
        // Dropped without notice when the caller is unknown, disabled or has an empty domain, or
        // when no command was sent.
        if (entry == null || !entry.enabled || entry.domain.isEmpty() || info == null) return
        // helps is spread into the shell CmdInfo's vararg parameter; the command, description and
        // help flag are copied as they are.
        val mapped = com.dorsazo.module.shell.CmdInfo(
            info.cmd,
            info.desc,
            info.showInHelp,
            *info.helps
        )
        if (!entry.registered) {
            entry.registered = true
            debugApi.shellService.register(entry.domain, entry.bridge)
        }
        val shellService = debugApi.shellService
        shellService.listener?.registerCmd(shellService.owner, entry.domain, mapped)
    }

    /**
     * Dispatches on kind first and code second. Each kind has its own numbering, so code 1 means a
     * different call in every kind. Unknown kinds and codes fall through to Binder.onTransact,
     * which handles platform codes such as ping and dump.
     */
    override fun onTransact(
        code: Int,
        data: Parcel,
        replyOrNull: Parcel?,
        localProcess: Int
    ): Boolean {
        // Every code served here answers synchronously, so a reply parcel is always given.
        val reply = replyOrNull!!
        when (kind) {
            // Kind 0 calls: code 1 registers a debug callback, code 2 takes a hang or ANR notice,
            // and code 3 reads a long and only acknowledges it.
            0 -> {
                if (code in 1..0xFFFFFF) {
                    data.enforceInterface("com.dorsazo.module.debug.IDebugModule")
                }
                return when (code) {
                    1598968902 -> {
                        reply.writeString("com.dorsazo.module.debug.IDebugModule")
                        true
                    }

                    1 -> {
                        val callback = data.readStrongBinder()?.let {
                            val local = it.queryLocalInterface("com.dorsazo.module.debug.IDebugCallback")
                            if (local != null && local is DebugCallbackProxy) local else DebugCallbackProxy().apply { remote = it }
                        }
                        val flags = data.readInt()
                        // The registration record pairs the caller's pid with the flags it sent.
                        val client = ClientInfo2(Binder.getCallingPid(), flags)
                        val shell = target as ShellService
                        if (callback != null) {
                            shell.callbacks.register(callback, client)
                            // The caller's first package name, or a string such as uid-10057 when
                            // the package manager returns none.
                            val mainTag = shell.let {
                                val uid = Binder.getCallingUid()
                                val packages = it.packageManager.getPackagesForUid(uid)
                                val ret = if (packages != null && packages.isNotEmpty()) {
                                    packages[0]
                                } else {
                                    "uid-${uid}"
                                }
                                ret
                            }
                            // When the player package registers, the monitor is recovered unless
                            // the caller's pid equals the pid stored in blockCount. The ANR path
                            // of code 2 stores that pid, so a re-registration from the same
                            // process leaves the state as it is.
                            if (mainTag == "com.dorsazo.player") {
                                val manager = CodecBlockMonitor.JSON.value
                                val pid = Binder.getCallingPid()
                                if (!(manager.blockCount == pid)) {
                                    if (ParcelDecoder.hasLogger()) {
                                        val tag = "T982CodecCauseKernelBlock"
                                        val message = "player online, reset state..."
                                        ParcelDecoder.logWarning(tag, null, message, null)
                                    }
                                    manager.recover(false)
                                }
                            }
                        }

                        reply.writeNoException()
                        true
                    }

                    2 -> {
                        val message = data.readString()
                        // Extras arrive as an untyped map, and every key and value is stringified.
                        // A null value therefore becomes the text null, and a missing map leaves
                        // extraData empty.
                        val extras = data.readHashMap(ModuleStub::class.java.getClassLoader()) as? Map<Any?, Any?>
                        if (message != null) {
                            val extraData = LinkedHashMap<String, String>()
                            extras?.forEach { (k, v) -> extraData[k.toString()] = v.toString() }
                            val manager = target as ShellService
                            val mainTag = manager.let {
                                val uid = Binder.getCallingUid()
                                val packages = it.packageManager.getPackagesForUid(uid)
                                packages?.takeIf { it.isNotEmpty() }?.get(0) ?: "uid-$uid"
                            }
                            val stacks: String
                            // The five media messages share one handling: report
                            // sys_warn_media_server_hang with model, build increment, reason and
                            // package, log the stack and add a hang record. anr has its own
                            // handling, and any other message is ignored while still being
                            // acknowledged.
                            when (message) {
                                "media-player-create"  -> {
                                    val pkgHealth = manager.hangRecorder
                                    ParcelDecoder.reportService().report(
                                        "sys_warn_media_server_hang",
                                        false,
                                        mapOf(
                                            "model" to Build.MODEL,
                                            "version" to Build.VERSION.INCREMENTAL,
                                            "reason" to message,
                                            "pkg" to mainTag,
                                        )
                                    )
                                    // stacks is removed from the extras so it is recorded once as
                                    // its own field and not also inside extraData. A missing entry
                                    // becomes an empty string.
                                    stacks = extraData.remove("stacks") as String? ?: ""
                                    val messageForShell = "hang[$message] on $mainTag detected, stack: \n$stacks"
                                    if (ParcelDecoder.hasLogger()) {
                                        val tag = "DebugHost"
                                        val event = null
                                        val priority = null
                                        ParcelDecoder.logVerbose(
                                            tag,
                                            event,
                                            messageForShell,
                                            priority,
                                        )
                                    }
                                    pkgHealth.addRecord(message, mainTag, stacks, extraData)
                                }

                                "media-codec-decode-timeout" -> {
                                    val pkgHealth = manager.hangRecorder
                                    ParcelDecoder.reportService().report(
                                        "sys_warn_media_server_hang",
                                        false,
                                        mapOf(
                                            "model" to Build.MODEL,
                                            "version" to Build.VERSION.INCREMENTAL,
                                            "reason" to message,
                                            "pkg" to mainTag,
                                        )
                                    )
                                    stacks = extraData.remove("stacks") as String? ?: ""
                                    val messageForShell = "hang[$message] on $mainTag detected, stack: \n$stacks"
                                    if (ParcelDecoder.hasLogger()) {
                                        val tag = "DebugHost"
                                        val event = null
                                        val priority = null
                                        ParcelDecoder.logVerbose(
                                            tag,
                                            event,
                                            messageForShell,
                                            priority,
                                        )
                                    }
                                    pkgHealth.addRecord(message, mainTag, stacks, extraData)
                                }

                                "media-codec-release"  -> {
                                    val pkgHealth = manager.hangRecorder
                                    ParcelDecoder.reportService().report(
                                        "sys_warn_media_server_hang",
                                        false,
                                        mapOf(
                                            "model" to Build.MODEL,
                                            "version" to Build.VERSION.INCREMENTAL,
                                            "reason" to message,
                                            "pkg" to mainTag,
                                        )
                                    )
                                    stacks = extraData.remove("stacks") as String? ?: ""
                                    val messageForShell = "hang[$message] on $mainTag detected, stack: \n$stacks"
                                    if (ParcelDecoder.hasLogger()) {
                                        val tag = "DebugHost"
                                        val event = null
                                        val priority = null
                                        ParcelDecoder.logVerbose(
                                            tag,
                                            event,
                                            messageForShell,
                                            priority,
                                        )
                                    }
                                    pkgHealth.addRecord(message, mainTag, stacks, extraData)
                                }

                                "media-player-release" -> {
                                    val pkgHealth = manager.hangRecorder
                                    ParcelDecoder.reportService().report(
                                        "sys_warn_media_server_hang",
                                        false,
                                        mapOf(
                                            "model" to Build.MODEL,
                                            "version" to Build.VERSION.INCREMENTAL,
                                            "reason" to message,
                                            "pkg" to mainTag,
                                        )
                                    )
                                    stacks = extraData.remove("stacks") as String? ?: ""
                                    val messageForShell = "hang[$message] on $mainTag detected, stack: \n$stacks"
                                    if (ParcelDecoder.hasLogger()) {
                                        val tag = "DebugHost"
                                        val event = null
                                        val priority = null
                                        ParcelDecoder.logVerbose(
                                            tag,
                                            event,
                                            messageForShell,
                                            priority,
                                        )
                                    }
                                    pkgHealth.addRecord(message, mainTag, stacks, extraData)
                                }

                                "media-player-using"   -> {
                                    val pkgHealth = manager.hangRecorder
                                    ParcelDecoder.reportService().report(
                                        "sys_warn_media_server_hang",
                                        false,
                                        mapOf(
                                            "model" to Build.MODEL,
                                            "version" to Build.VERSION.INCREMENTAL,
                                            "reason" to message,
                                            "pkg" to mainTag,
                                        )
                                    )
                                    stacks = extraData.remove("stacks") as String? ?: ""
                                    val messageForShell = "hang[$message] on $mainTag detected, stack: \n$stacks"
                                    if (ParcelDecoder.hasLogger()) {
                                        val tag = "DebugHost"
                                        val event = null
                                        val priority = null
                                        ParcelDecoder.logVerbose(
                                            tag,
                                            event,
                                            messageForShell,
                                            priority,
                                        )
                                    }
                                    pkgHealth.addRecord(message, mainTag, stacks, extraData)
                                }

                                "anr"                  -> {
                                    // An ANR reports sys_warn_hang with only model and package.
                                    // Unlike the media cases, stacks is read with get and stays in
                                    // extraData.
                                    val pkgHealth = manager.hangRecorder
                                    ParcelDecoder.reportService().report(
                                        "sys_warn_hang", false, mapOf(
                                            "model" to Build.MODEL,
                                            "pkg" to mainTag,
                                        )
                                    )
                                    val messageForShell = "!!!" + mainTag + " ANR!!!"
                                    if (ParcelDecoder.hasLogger()) {
                                        val tag = "DebugHost"
                                        val event = null
                                        val priority = null
                                        ParcelDecoder.logVerbose(
                                            tag,
                                            event,
                                            messageForShell,
                                            priority,
                                        )
                                    }
                                    stacks =
                                        extraData.get("stacks") as String? ?: ""
                                    val messageForShell2 = "stack: $stacks"
                                    if (ParcelDecoder.hasLogger()) {
                                        val tag = "DebugHost"
                                        val event = null
                                        val priority = null
                                        ParcelDecoder.logVerbose(
                                            tag,
                                            event,
                                            messageForShell2,
                                            priority,
                                        )
                                    }
                                    // A limit of 0 puts no cap on the number of pieces, so every
                                    // line of the stack becomes one element.
                                    val lines = stacks.split(
                                        "\n",
                                        ignoreCase = false,
                                        limit = 0
                                    )
                                    // A player stuck in Object.wait while releasing counts as a media-player-release hang
                                    if (lines.size >= 3 && lines[0].contains("at java.lang.Object.wait", false)) {
                                        // The scan stops at the first line naming both
                                        // stopAndRelease and the player class, so at most one
                                        // extra record is added per ANR.
                                        val iterator = lines.iterator()
                                        while (iterator.hasNext()) {
                                            val line = iterator.next()
                                            if (line.contains("stopAndRelease", false)
                                                && line.contains("DorsazoMediaPlayer", false)
                                            ) {
                                                val messageForShell3 = "hang[$message] on $mainTag detected, stack: \n$stacks"
                                                if (ParcelDecoder.hasLogger()) {
                                                    val tag = "DebugHost"
                                                    val event = null
                                                    val priority = null
                                                    ParcelDecoder.logVerbose(
                                                        tag,
                                                        event,
                                                        messageForShell3,
                                                        priority,
                                                    )
                                                }
                                                pkgHealth.addRecord("media-player-release", mainTag, stacks, extraData)
                                                break
                                            }
                                        }
                                    }

                                    // Only for the player package while the monitor is active, and
                                    // only when the stack shows
                                    // HardwareRenderer.nDetachSurfaceTexture, does a diagnostic
                                    // round start. A round begins only while healthTask is null.
                                    if (mainTag == "com.dorsazo.player") {
                                        val playerCodeBlock = CodecBlockMonitor.JSON.value
                                        val pid = Binder.getCallingPid()
                                        if (playerCodeBlock.active) {
                                            if (stacks.contains(
                                                    "at android.graphics.HardwareRenderer.nDetachSurfaceTexture(Native Method)",
                                                    false
                                                )
                                            ) {
                                                if (ParcelDecoder.hasLogger()) {
                                                    val tag = "T982CodecCauseKernelBlock"
                                                    val message = "payer anr detected"
                                                    ParcelDecoder.logVerbose(
                                                        tag,
                                                        null,
                                                        message,
                                                        null,
                                                    )
                                                }
                                                if (playerCodeBlock.healthTask == null) {
                                                    // The ANR pid stored here is the value code 1
                                                    // compares against when the player registers again.
                                                    playerCodeBlock.blockCount = pid
                                                    playerCodeBlock.setState("anr")
                                                    val messageForShell4 = "player ANR, pid: ${pid}, trace: $stacks"
                                                    val logInstance = playerCodeBlock.logWriter
                                                    // Log line layout: formatted current time, two
                                                    // spaces, the message, then a newline.
                                                    logInstance.writeText(
                                                        NetworkHelper.formatTime(
                                                            System.currentTimeMillis()
                                                        )
                                                    )
                                                    logInstance.writeText("  ")
                                                    logInstance.writeText(messageForShell4)
                                                    logInstance.writeText("\n")
                                                    // The three logMessage strings and three logRaw
                                                    // strings are passed as given. checkHealth3 is
                                                    // called only after all six have been queued.
                                                    playerCodeBlock.logMessage("player:stack full")
                                                    playerCodeBlock.logMessage("player:shell cat /proc/$pid/")
                                                    playerCodeBlock.logMessage("earl:prop")
                                                    playerCodeBlock.logRaw("dumpsys media.codec")
                                                    playerCodeBlock.logRaw("dumpsys media.player")
                                                    playerCodeBlock.logRaw("logcat -v threadtime -b all -d")
                                                    playerCodeBlock.checkHealth3()
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        reply.writeNoException()
                        true
                    }

                    3 -> {
                        // The long is read only to consume the argument. The call has no effect
                        // beyond the success reply.
                        data.readLong()
                        reply.writeNoException()
                        true
                    }

                    else -> super.onTransact(code, data, reply, localProcess)
                }
            }

            // Kind 1 calls: code 1 takes a client binder, and code 2 reports each object of a JSON
            // array as a separate event.
            1 -> {
                if (code in 1..0xFFFFFF) {
                    data.enforceInterface("com.dorsazo.server.aidl.IReportService")
                }
                return when (code) {
                    1598968902 -> {
                        reply.writeString("com.dorsazo.server.aidl.IReportService")
                        true
                    }

                    1 -> {
                        // The client binder is looked up but not kept
                        val binder = data.readStrongBinder()
                        // Only the local-interface lookup happens here; its result is not used
                        // further.
                        binder?.queryLocalInterface("com.dorsazo.server.aidl.IReportClient")
                        reply.writeNoException()
                        true
                    }

                    2 -> {
                        val type = data.readString()
                        val json = data.readString()
                        val flag = data.readInt()
                        // The package is resolved from the calling uid before any argument checks,
                        // so the lookup runs even when type is null.
                        val pkg = (target as ReportService).reportCache.getPackageName(Binder.getCallingUid())
                        if (type != null) {
                            // Flag to event type: 1 gives 4, 2 gives 3, and anything else,
                            // including 0, gives 0.
                            val eventType = when (flag) {
                                1 -> 4
                                2 -> 3
                                else -> 0
                            }
                            // Non-object entries are skipped, so [{"a":1}, 5, {"b":2}] reports two
                            // events. Malformed JSON or a failure in reportEvent ends the loop
                            // silently; events sent before the failure stay reported, and the
                            // caller still gets success.
                            try {
                                if (json != null) {
                                    val event = JSONArray(json)
                                    val length = event.length()
                                    for (i in 0 until length) {
                                        val item = event.optJSONObject(i) ?: continue
                                        (target as ReportService).reportManager.reportEvent(
                                            pkg,
                                            type,
                                            item.toString(),
                                            null,
                                            eventType
                                        )
                                    }
                                }
                            } catch (e: Throwable) {
                                // ignore
                            }
                        }
                        reply.writeNoException()
                        true
                    }

                    else -> super.onTransact(code, data, reply, localProcess)
                }
            }

            // Kind 2 keeps its own token check and descriptor reply inside handleDispatchTransact.
            2 -> return handleDispatchTransact(code, data, reply, localProcess)
            // Kind 3 calls: codes 1 and 3 report one event, and codes 2 and 4 also attach files.
            // Code 3 passes the caller's kind unchanged as the event type, whereas code 4 maps it
            // through reportEventWithFiles.
            3 -> {
                if (code in 1..0xFFFFFF) {
                    data.enforceInterface("com.dorsazo.module.report.IReportModule")
                }
                return when (code) {
                    1598968902 -> {
                        reply.writeString("com.dorsazo.module.report.IReportModule")
                        true
                    }

                    1 -> {
                        val type = data.readString()
                        val json = data.readString()
                        val pkg = (target as ReportService2).helper.getPackageName(Binder.getCallingUid())
                        // Both type and json are required, and if either is null the event is
                        // dropped while success is still replied.
                        if (type != null && json != null) {
                            (target as ReportService2).reportManager.reportEvent(
                                pkg,
                                type,
                                json,
                                null,
                                0
                            )
                        }
                        reply.writeNoException()
                        true
                    }

                    2 -> {
                        val type = data.readString()
                        val json = data.readString()
                        // Files arrive as a typed list whose descriptors are opened, zipped and
                        // closed in reportEventWithFiles.
                        val files = data.createTypedArrayList(EventFile.CREATOR)
                        reportEventWithFiles(type, json, 0, files)
                        reply.writeNoException()
                        true
                    }

                    3 -> {
                        val type = data.readString()
                        val json = data.readString()
                        val kind = data.readInt()
                        val pkg = (target as ReportService2).helper.getPackageName(Binder.getCallingUid())
                        if (type != null && json != null) {
                            (target as ReportService2).reportManager.reportEvent(
                                pkg,
                                type,
                                json,
                                null,
                                kind
                            )
                        }
                        reply.writeNoException()
                        true
                    }

                    4 -> {
                        val type = data.readString()
                        val json = data.readString()
                        val kind = data.readInt()
                        val files = data.createTypedArrayList(EventFile.CREATOR)
                        reportEventWithFiles(type, json, kind, files)
                        reply.writeNoException()
                        true
                    }

                    else -> super.onTransact(code, data, reply, localProcess)
                }
            }

            // Kind 4 has one call, code 1, which carries a single nullable log entry.
            4 -> {
                if (code in 1..0xFFFFFF) {
                    data.enforceInterface("ashy.earl.valberen.module.IControlCallback")
                }
                return when (code) {
                    1598968902 -> {
                        reply.writeString("ashy.earl.valberen.module.IControlCallback")
                        true
                    }

                    1 -> {
                        val info = if (data.readInt() != 0) LogEntry.CREATOR.createFromParcel(data) else null
                        if (info != null) {
                            // The module's listener must be a ValbeRenService, because the cast
                            // throws otherwise.
                            val listener = (target as ControlModule).listener as ValbeRenService
                            val messageInstance = EthEnabler
                            val text = info.message
                            // Messages containing setEthernetEnabled by are logged as warnings and
                            // stored as EthEnabler's pending log. A recheck is then posted to the
                            // main scope with a fixed label.
                            if (text != null && text.contains("setEthernetEnabled by", false)) {
                                val extraTip = "magic shell log: $text"
                                if (ParcelDecoder.hasLogger()) {
                                    val tag = "T982EthEnabler"
                                    val message = extraTip
                                    ParcelDecoder.logWarning(
                                        tag,
                                        null,
                                        message,
                                        null,
                                    )
                                }
                                messageInstance.pendingLog = info
                                AppGlobals.mainScope.post(
                                    FunctionArgTask(
                                        messageInstance::scheduleRecheck,
                                        "magic-shell-setEthernetEnabled"
                                    )
                                )
                            }
                            // Every entry, matching or not, is copied into an obtained LogRecord.
                            // The write is posted to the file logger's executor, so the Binder
                            // thread only copies fields.
                            val fileLog = LogRecord.obtain()
                            fileLog.timeMillis = info.timeMillis
                            fileLog.level = info.level
                            fileLog.tag = info.tag
                            fileLog.message = text
                            fileLog.processId = info.processId
                            fileLog.threadId = info.threadId.toInt()
                            fileLog.throwable = info.throwable

                            // fileLogger must be set before entries arrive, since the not-null
                            // assertion throws otherwise.
                            val fileLogger = listener.fileLogger!!
                            val action = ServiceHolder.writeAction
                            val log = fileLogger
                            log.executor.post(
                                ValueBinding(
                                    action,
                                    log,
                                    fileLog,
                                )
                            )
                        }
                        true
                    }

                    else -> super.onTransact(code, data, reply, localProcess)
                }
            }

            // Kind 5 has one call, code 1, which hands the state int to
            // RuntimeProcess.onProcessState with this stub's process.
            5 -> {
                if (code in 1..0xFFFFFF) {
                    data.enforceInterface("ashy.earl.valberen.module.IProcessCallback")
                }
                return when (code) {
                    1598968902 -> {
                        reply.writeString("ashy.earl.valberen.module.IProcessCallback")
                        true
                    }

                    1 -> {
                        val state = data.readInt()
                        RuntimeProcess.onProcessState(target as RuntimeProcess, state)
                        true
                    }

                    else -> super.onTransact(code, data, reply, localProcess)
                }
            }

            6 -> return handleTimezoneTransact(code, data, reply, localProcess)
            7 -> return handleDebugApiTransact(code, data, reply, localProcess)
            // Kind 8 calls: 1 registers a callback, 2 lists a directory, 3 opens a file, 4, 5 and
            // 6 return configs, updates and the white list, 7 refreshes the debug package, and 8
            // requests updates.
            8 -> {
                if (code in 1..0xFFFFFF) {
                    data.enforceInterface("com.dorsazo.module.pkg.IPkgModule")
                }
                return when (code) {
                    1598968902 -> {
                        reply.writeString("com.dorsazo.module.pkg.IPkgModule")
                        true
                    }

                    1 -> {
                        val callback = data.readStrongBinder()?.let {
                            val local = it.queryLocalInterface("com.dorsazo.module.pkg.IPkgCallback")
                            if (local != null && local is PkgCallbackProxy) local else PkgCallbackProxy().apply { remote = it }
                        }
                        val flags = data.readInt()
                        val device = target as DeviceService
                        if (callback != null) {
                            device.callbacks.register(callback, flags)
                            try {
                                // Right after registering, the new callback receives the current
                                // app configs and apk statuses. Each list is sent only when it is
                                // non-empty, with mode 3 and an EMPTY placeholder item; any
                                // failure is printed, and the registration stays in place.
                                val configs = device.authenticator.appInfos
                                if (configs.isNotEmpty<AppInfo>()) {
                                    callback.sendPackagesConfig(
                                        3,
                                        AppInfo.EMPTY,
                                        configs
                                    )
                                }
                                val statuses = device.authenticator.updates as ArrayList<ApkInfo>
                                if (statuses.isNotEmpty<ApkInfo>()) {
                                    callback.sendPackagesStatus(
                                        3,
                                        ApkInfo.EMPTY,
                                        statuses
                                    )
                                }
                            } catch (e: Throwable) {
                                e.printStackTrace()
                            }
                        }
                        reply.writeNoException()
                        true
                    }

                    2 -> {
                        // Lists h5Dir/remoteDir/localPath. For example, "a" and "b" give a/b,
                        // while a null or empty localPath gives just a. A null remoteDir answers
                        // with a null array, and a missing directory answers with an empty one.
                        val remoteDir = data.readString()
                        val localPath = data.readString()
                        val docs = (target as DeviceService).authenticator
                        var names: Array<String>? = null
                        if (remoteDir != null) {
                            val subPath = localPath ?: ""
                            // Blocks this Binder thread until the authenticator's init latch
                            // opens.
                            docs.initLatch.await()
                            val path = if (subPath.length != 0) "$remoteDir/$subPath" else remoteDir
                            val dir = File(docs.h5Dir, path)
                            val dirPath = dir.canonicalPath
                            val rootPath = docs.h5Dir.canonicalPath
                            // Canonical paths resolve .. and links. The directory must equal the
                            // root or begin with the root plus a separator, so a sibling such as
                            // h5x beside h5 fails the prefix test, and so does ../x. Failure
                            // throws SecurityException instead of replying.
                            if (dirPath != rootPath && !dirPath.startsWith(rootPath + File.separator)) {
                                throw SecurityException("Can't list $dir")
                            }
                            names = dir.list() ?: arrayOf()
                        }
                        reply.writeNoException()
                        reply.writeStringArray(names)
                        true
                    }

                    3 -> {
                        val remoteDir = data.readString()
                        val localPath = data.readString()
                        // openFile decides which root the two strings resolve against and returns
                        // null when no file can be opened.
                        val descriptor = openFile(remoteDir, localPath)
                        reply.writeNoException()
                        Closer.writeTypedObject(reply, descriptor)
                        true
                    }

                    4 -> {
                        val items = (target as DeviceService).authenticator.appInfos
                        reply.writeNoException()
                        Closer.writeTypedList(reply, items)
                        true
                    }

                    5 -> {
                        val updates = (target as DeviceService).authenticator.updates
                        reply.writeNoException()
                        Closer.writeTypedList(reply, updates)
                        true
                    }

                    6 -> {
                        val docs = (target as DeviceService).authenticator
                        // A new WhiteList with new WhiteApp objects is built under the
                        // authenticator's monitor, and the reply is written from that copy after
                        // the lock is released.
                        val whiteList = synchronized(docs) { docs.whiteList.let { WhiteList(it.version, it.list.map { w -> app.data.WhiteApp(w.type, w.pkg, w.name, w.enable) }) } }
                        reply.writeNoException()
                        Closer.writeTypedObject(reply, whiteList)
                        true
                    }

                    8 -> {
                        // Each item must carry requestBy in the form manual-pkg, where pkg belongs
                        // to the calling uid, plus non-empty pkg, url and md5. The first bad item
                        // throws, and nothing is posted.
                        val updates = data.createTypedArrayList(ApkInfo.CREATOR)
                        // Holds the requestBy handed to BackgroundTask; after the loop it carries
                        // the last item's value.
                        val requestBy = Ref.ObjectRef<String>()
                        requestBy.element = ""
                        val device = target as DeviceService
                        if (!updates.isNullOrEmpty()) {
                            val iterator = updates.iterator()
                            while (iterator.hasNext()) {
                                val item = iterator.next()
                                val entryRequestBy = item.requestBy
                                if (!entryRequestBy.startsWith("manual", false)) {
                                    throw SecurityException("Wrong param requestBy: $entryRequestBy")
                                }
                                // Expected form: manual-<caller package>
                                val splitBy = entryRequestBy.split('-')
                                // Splitting on dashes must give exactly two parts. So
                                // manual-com.example.app passes this check, while manual alone,
                                // with one part, and manual-a-b, with three, throw.
                                if (splitBy.size != 2) {
                                    throw SecurityException("Wrong param requestBy: $entryRequestBy")
                                }
                                val packages = device.packages.getPackagesForUid(Binder.getCallingUid())
                                if (packages == null || splitBy[1] !in packages) {
                                    throw SecurityException("Wrong uid requestBy: $entryRequestBy")
                                }
                                if (item.pkg.isEmpty()) {
                                    throw SecurityException("pkg is required!")
                                }
                                if (item.url.isEmpty()) {
                                    throw SecurityException("url is required!")
                                }
                                if (item.md5.isEmpty()) {
                                    throw SecurityException("md5 is required!")
                                }
                                requestBy.element = entryRequestBy
                            }
                        } else {
                            // With no items, requestBy becomes manual plus the caller's first
                            // package. A uid without packages yields the text manual-null.
                            val packages = device.packages.getPackagesForUid(Binder.getCallingUid())
                            requestBy.element = "manual-${packages?.get(0)}"
                        }
                        // The task receives the device, the list as read (possibly null or empty),
                        // the requestBy holder and mode 3, and it runs on the main scope after the
                        // reply is sent.
                        AppGlobals.mainScope.post(FunctionTask(BackgroundTask(device, updates, requestBy, 3)))
                        reply.writeNoException()
                        true
                    }

                    7 -> {
                        val deviceId = data.readString()
                        val device = target as DeviceService
                        // The debug H5 package pushed for this device is collected again.
                        AppGlobals.mainScope.post(FunctionTask { device.authenticator.updateDebugH5Package() })
                        reply.writeNoException()
                        true
                    }

                    else -> super.onTransact(code, data, reply, localProcess)
                }
            }

            else -> return super.onTransact(code, data, reply, localProcess)
        }
    }

    /**
     * Maps kind 2 and 4 to event type 4, 3 to 3 and anything else to 0; for example, kind 1
     * reports type 0. Files are zipped before the type and json check, so their descriptors are
     * consumed even when no event is reported. This must run inside the incoming transaction,
     * because it reads the calling uid.
     */
    fun reportEventWithFiles(type: String?, json: String?, kind: Int, files: ArrayList<EventFile>?) {
        val eventType = when (kind) {
            2 -> 4
            3 -> 3
            4 -> 4
            else -> 0
        }
        val reportModule = target as ReportService2
        val pkg = reportModule.helper.getPackageName(Binder.getCallingUid())
        val zipped = if (files != null && files.isNotEmpty()) {
            val sources = HashMap<String, FileInputStream>()
            for (item in files) {
                val fd = item.file
                if (fd != null) {
                    // Files without a descriptor are skipped. A later file with the same key
                    // replaces the earlier stream in the map.
                    sources[item.key] = FileInputStream(fd.fileDescriptor)
                }
            }
            try {
                reportModule.reportManager.zipFiles(sources)
            } finally {
                // Every descriptor is closed whether zipping succeeds or throws, and each close is
                // wrapped so one failure does not stop the others.
                files.forEach { runCatching { it.file?.close() } }
            }
        } else {
            null
        }
        if (type != null && json != null) {
            // zipped is null when no files were sent, and the event is reported without an
            // attachment.
            reportModule.reportManager.reportEvent(pkg, type, json, zipped, eventType)
        }
    }

    /**
     * Opens identifier/info read-only. The base is debugDir when debugH5Map has an entry for the
     * identifier, and h5Dir otherwise. Null arguments or a missing file give null, and a path that
     * leaves its root throws SecurityException.
     */
    fun openFile(identifier: String?, info: String?): ParcelFileDescriptor? {
        val docs = (target as DeviceService).authenticator
        if (identifier != null && info != null) {
            // Waits for the authenticator's init before reading debugH5Map, so a call made early
            // blocks the Binder thread.
            docs.initLatch.await()
            val file = synchronized(docs) { docs.debugH5Map[identifier] }
            val source = if (file != null) {
                val resolved = File(docs.debugDir, "$identifier/$info")
                Log.d("PkgManager", "openFile: $resolved")
                val resolvedPath = resolved.canonicalPath
                val rootPath = docs.debugDir.canonicalPath
                // The resolved file must stay inside the root directory
                if (resolvedPath != rootPath && !resolvedPath.startsWith(rootPath + File.separator)) {
                    throw SecurityException("Can't open $resolved")
                }
                resolved
            } else {
                val resolved = File(docs.h5Dir, "$identifier/$info")
                val resolvedPath = resolved.canonicalPath
                val rootPath = docs.h5Dir.canonicalPath
                // Same containment rule as for debugDir: the canonical path must equal h5Dir or
                // lie under it after a separator.
                if (resolvedPath != rootPath && !resolvedPath.startsWith(rootPath + File.separator)) {
                    throw SecurityException("Can't open $resolved")
                }
                resolved
            }
            return try {
                // A missing or unopenable file surfaces as FileNotFoundException and is turned
                // into a null descriptor instead of an error.
                ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY)
            } catch (e: FileNotFoundException) {
                null
            }
        }
        return null
    }
}
