/*
 * Boots the application in each of its processes, and only the main process (the one named after
 * the package) does the full setup. In the main process it moves data files from their *_core
 * names to plain names, enlarges the cursor window, and resolves the environment from an encrypted
 * settings override or a bundled asset. It then starts the "default" and "dev" shells and brings
 * up managers and monitors in a fixed order, passing earlier managers to later initAfter calls and
 * adding a shell command for many of them. Secondary processes only set the global app and log
 * config, plus runtime, collect service and crash handler unless they are ":collect" or ":tunnel".
 * updateLogConfig chooses the log printers, and debugLogEnabled records that choice.
 */
package com.dorsazo.server

import access.Accessors
import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import android.database.CursorWindow
import android.os.Build
import android.os.RemoteException
import android.provider.Settings
import android.util.Base64
import android.util.Log
import app.runtime.AppGlobals as Globals
import app.core.RecoveryHelper as BootStarter
import cmds.ActivityCmd
import cmds.AppsCmd
import cmds.BugreportCmd
import cmds.ClearupCmd
import cmds.DumpCmd
import cmds.EnvCmd
import cmds.EventCmd
import app.shell.ExecCmd
import cmds.GcCmd
import cmds.KvCmd
import cmds.LoadControl
import cmds.LogcatCmd
import cmds.MemoryCmd
import cmds.MonitorStateCmd
import cmds.NetCmd
import cmds.ProcessCmd
import cmds.QueryCmd
import cmds.ScreenshotCmd
import cmds.ServiceCmd
import cmds.SettingsCmd
import cmds.StorageCmd
import cmds.ThreadCmd
import cmds.TopCmd
import cmds.UptimeCmd
import cmds.ZipCmd
import collect.CollectService
import com.dorsazo.module.shell.CmdInfo
import com.dorsazo.server.report.ReportManager
import com.dorsazo.server.report.ReportManager as ReportScheduler
import app.text.CompatUtils as ReceiverCompat
import core.AppRuntime
import core.RemoteClient
import core.ShellRunner
import crash.CrashConfig
import device.DeviceCmd
import app.netcore2.NetCoreManager as DeviceManager
import app.netcore2.EnvChangeInfo as EnvInfo
import app.netcore2.NetCoreCommand
import app.netcore2.NtpManager
import app.netcore2.WifiMacFetcher
import adb.ValbeRenClient
import javax.crypto.Cipher
import dump.DumpManager
import exit.ExitAction
import handler.AppListener
import handler.CrashHandler
import app.ipc.SystemEventReceiver as EventHandler
import app.json2.JsonCodec as JsonParser
import json.PostedTask
import app.binding.ParcelDecoder as Logger
import app.profile.install.MultiDispatcher as CompositeHandler
import modules.Modules
import monitor.ShowTopModelInit as BatteryMonitor
import monitor.BrightnessManager
import monitor.DiskMonitor as DiskManager
import app.core.TrustEnvManager as EnvMonitor
import app.media.KeySequenceHandler as EventMonitor
import monitor.MacChangeErrorModule as ExceptionMonitor
import app.core.UsbImporter as FileMonitor
import app.core.ScreenOnKeeper as FocusMonitor
import monitor.HdmiMonitor as FrameMonitor
import monitor.MonochromeScreenChecker as HangMonitor
import app.core.WebViewCleaner as HeapMonitor
import monitor.Managers
import monitor.MediaBlockCommand as MediaBlockCmd
import monitor.MediaBlockMonitor
import monitor.MonitorCmd
import monitor.HdmiRecordQueue as RingBuffer
import monitor.ShellCommandHandler as SimpleCmd
import monitor.SystemManager
import monitor.CodecBlockMonitor as T982CodecCauseKernelBlock
import app.core.EthEnabler as TrafficMonitor
import com.dorsazo.server.report.UptimeReporter as UsageMonitor
import app.onoff.OnOffCommand as OnOffCmd
import app.onoff.OnOffManager
import app.pkg3.PackageReporter as PackageLoader
import app.pkg2.PackageMonitor as PackageWatcher
import remote.RemoteHandler
import remote.RemoteListener
import remote.RemoteWatcher
import schedule.Scheduler
import schedule.SchedulerCmd
import app.screen3.ScreenConfigCmd as ScreenCmd
import screen.ScreenRecorder
import app.json.JsonUtils as JsonFactory
import services.AppInfo
import app.core.BacklightBlinker as BootService
import app.openapi.OpenApiManager as CacheService
import services.ExtraInfo
import services.InitListener
import app.pkg3.EnvSwitchManager as JobService
import app.core.CoreServiceKeeper2 as KeepServiceManager
import app.core.X86DisplayMonitor as LayoutService
import nfc.NfcModule as MaintenanceService
import app.core.ShellCommand as ModuleCmd
import app.core.PhoneManager as NoticeService
import app.core.EthConfigRestorer as OnlineService
import app.console.AdbConsole
import app.console.ConsoleCommands
import app.console.ImConsoleHandler
import ixvitro.PqCommand as OptionService
import services.ServiceAction
import services.ServiceTask
import app.im.ImManager as SessionService
import app.core.GrantPermissionModule as StartupService
import app.screen3.ScreenStateManager as StatusManager
import app.core.YumStmManager as ThirdPartyStabler
import app.core.ThirdpartReportManager as TimerService
import monitor.PackageDamageChecker as WatchService
import shared.CompanionGroup
import shell.ExitCmd
import shell.HelpCmd
import shell.HistoryCmd
import shell.InfoCmd
import shell.ListCmd
import shell.Shell
import shell.ShellProvider
import dorsazo.client.PayloadSerializer as StoreWatcher
import thread.NamedThread
import thread.Task
import thread.TaskRunner
import thread.TaskTrace
import util.FilePrinter
import app.pkg2.Logger2 as LogPrinter
import app.pkg2.AndroidLogger as LogcatPrinter
import app.binding.ParcelDecoder as Utils
import app.dispatch.VersionCommand as VersionCmd
import version.Versions
import java.io.File
import java.io.IOException

/**
 * Application subclass whose onCreate takes one of three paths depending on the process it starts
 * in; every path sets Globals.app and calls updateLogConfig before doing anything else.
 */
open class ServerApp : Application() {
    /**
     * Receiver for the "sample.dev.log" broadcast, null until the first updateLogConfig call; that
     * null check keeps it from being registered more than once per instance.
     */
    @JvmField
    var logReceiver: EventHandler? = null

    override fun onCreate() {
        super.onCreate()

        // The process name decides the path: a name equal to packageName is the main process, and
        // any other name, such as one ending in ":collect", takes the secondary branch and returns
        // from it.
        val processName = Utils.processName()
        val mainProcessName = packageName
        if (processName != mainProcessName) {
            // These two processes need only the global app reference and logging, so they return
            // before attaching the runtime, starting the collect service or installing the crash
            // handler.
            if (processName.endsWith(":collect") || processName.endsWith(":tunnel")) {
                Globals.app = this
                updateLogConfig()
                return
            }
            Globals.app = this
            updateLogConfig()

            val runtime = AppRuntime.getInstance()
            // The initialized flag keeps attach from running a second time if the runtime was
            // already set up in this process.
            if (!runtime.initialized) {
                runtime.context = applicationContext
                runtime.attach(this)
            }

            CollectService.instance.init()
            // Other secondary processes install the crash handler as the default uncaught handler
            // for all threads, then return without any of the main-process setup below.
            Thread.setDefaultUncaughtExceptionHandler(CrashHandler())
            return
        }

        // The parent of filesDir is the app's private data root, so a key such as
        // "databases/KvStorage_core" resolves inside the sibling databases folder.
        val internalDir = filesDir.parentFile
        // rename the *_core files to their plain names
        val map = mapOf(
            "databases/KvStorage_core" to "databases/KvStorage",
            "databases/KvStorage_core-journal" to "databases/KvStorage-journal",
            "databases/package_core" to "databases/package",
            "databases/package_core-shm" to "databases/package-shm",
            "databases/package_core-wal" to "databases/package-wal",
            "files/log_com.dorsazo.server@core.txt" to "files/log_com.dorsazo.server.txt",
            "files/log_netcore_com.dorsazo.server@core.txt" to "files/log_netcore_com.dorsazo.server.txt",
        )
        // Each old file is moved only when it exists. If renameTo returns false, the failure is
        // only logged, the old file stays where it is, and startup goes on.
        map.forEach {
            val old = File(internalDir, it.key)
            if (old.exists()) {
                val n = File(internalDir, it.value)
                if (!old.renameTo(n)) {
                    val msg = "Can't rename $old to $n"
                    if (Logger.isEnabled()) {
                        Logger.w("app", null, msg, null)
                    }
                }
            }
        }
        // Reflection writes the private static sCursorWindowSize of the framework CursorWindow
        // class with 30 * 1024 * 1024 = 31457280 bytes. If the field is missing or access is
        // refused, the exception is printed and the default size stays.
        try {
            // enlarge the CursorWindow to 30M so a query can hold more data
            val f = CursorWindow::class.java.getDeclaredField("sCursorWindowSize")
            f.isAccessible = true
            f.set(null, 30 * 1024 * 1024)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        Globals.app = this
        updateLogConfig()

        // The handler is installed before the package lookup and the environment setup, so an
        // exception thrown by them on this thread reaches it.
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler())

        // getPackageInfo throws NameNotFoundException when no package has this name; nothing in
        // onCreate catches it.
        val packageInfo = packageManager.getPackageInfo(Globals.packageName(), 0)

        val startupMsg = "DisplayServer[${packageInfo.versionName}] startup..."
        if (Logger.isEnabled()) {
            Logger.i("ServerApp", null, startupMsg, null)
        }

        val resolver = contentResolver
        // The env override applies only when "dorsazo_env_key" is non-empty. "dorsazo_env" must
        // be Base64 without wrapping or padding, decrypt with DeviceManager.mDecrypt, and parse as
        // EnvInfo JSON whose key equals this setting. Any failure posts ServiceTask("", 2) and
        // yields null, so the asset name is used instead.
        val secKey = Settings.System.getString(resolver, "dorsazo_env_key")
        // A null or empty key skips the lookup entirely. An empty "dorsazo_env" value is dropped
        // by takeIf and gives null without posting the ServiceTask, because the decode block never
        // runs.
        val env = if (secKey != null && secKey.isNotEmpty()) {
            Settings.System.getString(resolver, "dorsazo_env")?.takeIf { it.isNotEmpty() }
                ?.let {
                    try {
                        // Invalid Base64 makes decode throw IllegalArgumentException, which the
                        // outer catch turns into the same null result as a decrypt or parse
                        // failure.
                        val data = Base64.decode(it, Base64.NO_WRAP or Base64.NO_PADDING)
                        // Any throwable from the cast or from doFinal becomes null and then an
                        // IOException, so every decrypt problem ends in the single catch below.
                        val out = (try {
                            (DeviceManager.thirdLazy.value as Cipher).doFinal(data)
                        } catch (e: Throwable) {
                            null
                        }) ?: throw IOException("Can't decrypt env")
                        // The decrypted bytes are read as UTF-8 and parsed with the EnvInfo
                        // serializer, and a malformed payload also lands in the outer catch.
                        val s: EnvInfo = JsonFactory.create(JsonParser.DEFAULT)
                            .parse(String(out, Charsets.UTF_8), EnvInfo.serializer())
                        // A payload that decrypts and parses is still rejected when its embedded
                        // key differs from the "dorsazo_env_key" setting.
                        if (secKey != s.key) {
                            throw IOException("Wrong key: $secKey vs $s")
                        }
                        s.env
                    } catch (t: Throwable) {
                        AppRuntime.post(ServiceTask("", 2))
                        null
                    }
                }
        } else {
            null
        }
        // The asset "env_name.txt" is read even when an override exists, so it is required. If it
        // is missing or unreadable, the asset root listing is logged and the throwable is
        // rethrown, which ends onCreate.
        val wifiName = try {
            assets.open("env_name.txt").use { src ->
                Utils.readText(src)!!
            }
        } catch (t: Throwable) {
            val list = assets.list("").contentToString()
            val msg = "open env failed, list: $list"
            if (Logger.isEnabled()) {
                Logger.w("App", null, msg, null)
            }
            throw t
        }
        // The decrypted override wins. For example, override "x" with asset "y" gives currentEnv
        // "x".
        val currentEnv = env ?: wifiName
        val versionCode = packageInfo.versionCode
        val versionName = packageInfo.versionName!!
        val extraInfo = ExtraInfo()
        extraInfo.text = ""
        AppInfo.versionCode = versionCode
        AppInfo.versionName = versionName
        // The same string becomes both AppInfo.env and ServerState.serverToken. SystemManager
        // later matches AppInfo.env against its supported list.
        AppInfo.env = currentEnv
        app.core.ServerState.serverToken = currentEnv
        AppInfo.extra = extraInfo

        val runtime = AppRuntime.getInstance()
        if (!runtime.initialized) {
            runtime.context = applicationContext
            runtime.attach(this)
        }
        ValbeRenClient.getInstance().install(this)

        // LoadControl is initialised before its hook is added to both shells, and both hooks are
        // in place before either shell is started.
        val loadControlExecutor = LoadControl.instance
        loadControlExecutor.init()
        // One TaskRunner instance is handed to both Shell.start calls, so the "server" and "dev"
        // shells share the same runner.
        val shellExecutor = TaskRunner(NamedThread("shell", 3))
        // dc gets the basic prop, help, list, exit, history and info commands. ec, the "dev"
        // shell, gets the process, settings, exec, top and other diagnostic commands here and in
        // the later dev region.
        val dc = Shell.get("default")
        val ec = Shell.get("dev")
        dc.hooks.add(loadControlExecutor.hook)
        ec.hooks.add(loadControlExecutor.hook)
        Shell.start(dc, "server", shellExecutor)
        Shell.start(ec, "dev", shellExecutor)
        ConsoleCommands.register()
        AdbConsole.register(this)

        // region System cmds
        dc.addCmd(SimpleCmd("prop", "show props", arrayOf("prop (no args)"), 2))
        dc.addCmd(HelpCmd.instance)
        dc.addCmd(ListCmd())
        dc.addCmd(ExitCmd())
        dc.addCmd(HistoryCmd(HistoryCmd.INFO))
        val infoCmd = InfoCmd(InfoCmd.INFO)
        DumpManager.get().register(Globals.context(), "app")
        dc.addCmd(infoCmd)
        ec.addCmd(AppsCmd(AppsCmd.INFO))
        ec.addCmd(ProcessCmd())
        ec.addCmd(ServiceCmd(ServiceCmd.INFO))
        ec.addCmd(SettingsCmd(SettingsCmd.INFO))
        ec.addCmd(ActivityCmd(ActivityCmd.INFO))
        ec.addCmd(SimpleCmd(CmdInfo("pm-uninstall", "Uninstall package", arrayOf("pm-uninstall <package-name>")), Globals.getApiScope()))
        ec.addCmd(TopCmd())
        ec.addCmd(MemoryCmd())
        val execCmd = ExecCmd(ExecCmd.INFO, Globals.ioExecutor())
        execCmd.label = ""
        ec.addCmd(execCmd)
        ec.addCmd(ThreadCmd())
        ec.addCmd(UptimeCmd())
        // endregion

        // crash reporting
        val crashReporter = CompanionGroup.crashReporter()
        val crashConfig = CrashConfig(currentEnv)
        // Config and listener are linked while holding the crash reporter's monitor, so code that
        // synchronizes on the same object sees both set together.
        synchronized(crashReporter) {
            crashReporter.config = crashConfig
            Globals.context()
            crashConfig.listener = crashReporter.listener
        }
        // The device manager gets its shell command before its initAfter. WifiMacFetcher, its
        // dependency here, is itself chained after the core module a few lines below.
        val lm = Logger.deviceManager()
        ShellProvider.defaultShell().addCmd(DeviceCmd(lm))
        lm.initAfter(WifiMacFetcher.inst)

        Modules.coreModule().init()
        WifiMacFetcher.inst.initAfter(Modules.coreModule())

        Logger.ntpManager().init()
        NtpManager.getInstance().start()

        val nm = Logger.deviceManager()
        nm.initAfter(Logger.deviceManager())
        ShellProvider.defaultShell().addCmd(NetCoreCommand(nm))

        // From here most managers follow one pattern: initAfter receives the managers they depend
        // on, and a command for them is added to the default shell.
        val vm = Versions.manager()
        vm.initAfter(Logger.deviceManager(), Accessors.screenManager())
        ShellProvider.defaultShell().addCmd(VersionCmd(vm, arrayOf("version (no args)")))

        val sm = Accessors.screenManager()
        // One screen manager backs two commands, "screen" and "config". They differ only in their
        // usage text and the trailing int argument.
        ShellProvider.defaultShell().addCmd(
            ScreenCmd(sm, arrayOf("screen [-f true/false]", "-f: change support rotate settings, true: support"), 1)
        )
        ShellProvider.defaultShell().addCmd(
            ScreenCmd(
                sm,
                arrayOf(
                    "config <action> <args>",
                    "set key value: set debug config, value must be json",
                    "remove key: remove debug config"
                ),
                0
            )
        )
        sm.initAfter(Modules.coreModule(), Logger.deviceManager())
        // After initAfter, the screen manager's own init listener and version listener are
        // attached to its version manager, with Utils.checkThread() called just before the
        // listener list is changed.
        val snm = sm.initListener
        val smVersionManager = sm.versionManager
        smVersionManager.addInitListener(snm)
        val versionListener = sm.versionListener
        Utils.checkThread()
        smVersionManager.listeners.add(versionListener)

        // The reporter is initialised first, then the "pkg" command is added, then the package
        // manager itself is initialised, and only then is ServiceAction(bm, 5) posted to the
        // runtime.
        val bm = Managers.packageManager()
        val loader: PackageLoader = bm.mReporter
        val loaderDeviceManager = Logger.deviceManager()
        loader.initAfter(Accessors.screenManager(), loaderDeviceManager)
        val bcm = ModuleCmd(
            bm, arrayOf(
                "pkg [--unblock]",
                "--unblock: remove unblock package settings",
                "blockInstall add/remote/clear pkg"
            )
        )
        ShellProvider.defaultShell().addCmd(bcm)
        bm.initAfter(Logger.deviceManager(), Accessors.screenManager())
        AppRuntime.post(ServiceAction(bm, 5))

        Logger.reportService().init()

        ReportManager.get().start()

        Modules.extraModule().initAfter(Modules.coreModule())
        BootService.initAfter(Modules.coreModule())
        // The init listener is attached to the core module after the extra module and BootService
        // have been chained onto it.
        Modules.coreModule().addInitListener(InitListener(0, this))

        // The provider is set only when the package name differs from com.dorsazo.server and no
        // provider exists yet. OnOffManager overwrites it later.
        if (Globals.packageName() != "com.dorsazo.server"
            && Modules.provider == null) {
            Modules.provider = CompanionGroup(23)
        }
        // defaultEnv always keeps the asset name. For example, override "x" and asset "y" give
        // AppInfo.env "x" and AppInfo.defaultEnv "y".
        AppInfo.defaultEnv = wifiName
        StartupService.instance.initAfter()
        AppRuntime.getInstance().addListener(AppListener(0))
        OnlineService.instance.initAfter()

        // region dev shell cmds
        val clearupCmd = ClearupCmd(ClearupCmd.INFO)
        // Clean-up work for ClearupCmd and the screenshot cleaner is posted to the main executor
        // instead of running inline, so onCreate continues without waiting for it.
        Globals.mainExecutor().post(Task(clearupCmd::clearup))
        ec.addCmd(clearupCmd)
        val screenshotCmd = ScreenshotCmd(ScreenshotCmd.INFO)
        Globals.mainExecutor().post(Task(ScreenshotCmd.cleaner::clearupScreenshot))
        ec.addCmd(screenshotCmd)
        ec.addCmd(StorageCmd())
        val eventCmd = EventCmd(EventCmd.INFO)
        eventCmd.label = ""
        ec.addCmd(eventCmd)
        ec.addCmd(ZipCmd(ZipCmd.INFO))
        ec.addCmd(QueryCmd())
        ec.addCmd(KvCmd(KvCmd.INFO))
        ec.addCmd(GcCmd(GcCmd.INFO))
        ec.addCmd(EnvCmd(EnvCmd.INFO))
        ec.addCmd(NetCmd(NetCmd.INFO))
        ec.addCmd(DumpCmd(DumpCmd.INFO))
        ec.addCmd(BugreportCmd())
        ec.addCmd(MonitorStateCmd(MonitorStateCmd.INFO))
        ec.addCmd(LogcatCmd())
        // endregion

        val remoteWatcher = RemoteWatcher.instance
        AppRuntime.getInstance().addListener(AppListener(1))
        val remoteClient = RemoteClient.getInstance()
        val remoteListener = RemoteListener()
        val listeners = remoteClient.listeners
        listeners.add(remoteListener)
        val service = remoteClient.service
        // The RemoteListener added just above makes the list non-empty. Registration is attempted
        // only when the service is present and not yet registered, and a RemoteException leaves
        // registered false.
        if (service != null && listeners.items.isNotEmpty() && !remoteClient.registered) {
            try {
                service.registerCallback(remoteClient.callback)
                remoteClient.registered = true
            } catch (e: RemoteException) {
                // registration failure is ignored
            }
        }
        // The handler is added to the static list before the watcher starts.
        RemoteWatcher.handlers.add(RemoteHandler())
        remoteWatcher.start()

        Globals.mainExecutor().post(Task(PostedTask(17)))

        ReportScheduler.get().initAfter(Logger.deviceManager(), Accessors.screenManager())

        // The disk manager is chained after ReportManager, which was started earlier in onCreate,
        // and its "disk" command goes to the default shell.
        DiskManager.instance.apply {
            initAfter(ReportManager.get())
            val cm = ModuleCmd(this, arrayOf("disk (no args)"))
            ShellProvider.defaultShell().addCmd(cm)
        }

        UsageMonitor.uptimeLazy.value.initAfter()
        app.core.ThirdpartReportManager.cacheKeys.value.initAfter()
        (ExceptionMonitor.defaultSpec.value as ExceptionMonitor).initAfter()
        EventMonitor.INSTANCE.initAfter()
        FocusMonitor.instance.initAfter(Accessors.screenManager())
        app.shell.ShellDomain.getSharedPool().register(app.core.ScreenKeeperCommand())
        // create the frame monitor on first use
        if (FrameMonitor.instance == null) {
            // FrameMonitor is built by hand only when no instance exists. Its buffers, counters,
            // store and receiver are filled in before the instance is published, so the initAfter
            // call below sees a complete object either way.
            val frameMonitor = FrameMonitor()
            frameMonitor.hdmiRecordsBackup = RingBuffer(100)
            frameMonitor.hdmiRecords = RingBuffer(10)
            frameMonitor.rapidCount = 0
            frameMonitor.dataStore = StoreWatcher(frameMonitor)
            frameMonitor.timeoutState = 0
            frameMonitor.usbReceiver = EventHandler(8, frameMonitor)
            FrameMonitor.instance = frameMonitor
        }
        FrameMonitor.instance!!.initAfter(Accessors.screenManager(), ReportManager.get())
        HangMonitor.shared.initAfter(Accessors.screenManager(), ReportManager.get())
        monitor.LongTimeMonitor().start()
        HeapMonitor.INSTANCE.initAfter()
        NoticeService.FACTORY.value.initAfter()
        val mediaBlockMonitor = MediaBlockMonitor.instance
        mediaBlockMonitor.initAfter()
        T982CodecCauseKernelBlock.JSON.value.apply {
            // Codec block tracking is enabled only when Build.MODEL is exactly "Dorsazo_T982".
            if (Build.MODEL == "Dorsazo_T982") {
                initAfter()
            } else {
                if (Logger.isEnabled()) {
                    Logger.i("T982CodecCauseKernelBlock", null, "Non 982 device, ignore...", null)
                }
            }
        }
        Shell.get("dev").addCmd(
            MediaBlockCmd(
                mediaBlockMonitor,
                arrayOf("media-block [dump]", "dump: dump the block log & screenshot as zip")
            )
        )
        Shell.get("dev").addCmd(MonitorCmd())

        MaintenanceService.initLazy.value.initAfter(Logger.deviceManager())

        // Sends an explicit "server_startup" intent to RecoveryService in
        // com.dorsazo.server_recovery, carrying this pid and a keep_alive_gap of 60000 ms (one
        // minute). If the service is absent or the start is refused, the throwable is printed and
        // startup goes on.
        Intent("server_startup").apply {
            setPackage("com.dorsazo.server_recovery")
            setClassName("com.dorsazo.server_recovery", "com.dorsazo.server_recovery.RecoveryService")
            putExtra("keep_alive_gap", 60000L)
            putExtra("server_pid", android.os.Process.myPid())
            try {
                Globals.context().startService(this)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }

        TrafficMonitor.initAfter()
        adb.NetworkManagementService.getInstance().addObserver(object : app.network.NetworkListener {})
        ValbeRenClient.getInstance().addListener(app.ipc.ModeChangeListener(1))
        ValbeRenClient.getInstance().addListener(app.ipc.ModeChangeListener(0))
        app.monitor.FlickTracker.instance.initAfter()
        app.command.CommandRegistry.group("earl").addCmd(app.core.EthEnableCmd(app.core.EthEnableCmd.INFO, Globals.dbScope))

        // ActionBuilder.rebooter receives the same CompositeHandler just stored in
        // Modules.provider. The cast holds because the value was assigned on the line before.
        OnOffManager.instance.apply {
            initAfter(Accessors.screenManager(), Logger.ntpManager())
            ShellProvider.defaultShell().addCmd(OnOffCmd())
            Modules.provider = CompositeHandler(16, this)
            sorting.ActionBuilder.rebooter = Modules.provider as CompositeHandler
        }

        PackageWatcher.getInstance(this)

        (BootStarter.scheduler.value as BootStarter).initAfter()
        ScreenRecorder.instance.apply {
            initAfter(Accessors.screenManager(), ReportManager.get())
        }

        (OptionService.defaults.value as OptionService).initAfter()

        BatteryMonitor().apply {
            initAfter()
        }

        // SystemManager's command is added in every case, but init runs only when target starts
        // with an entry of supportedEnvs. For example, env "prod", model "M1" and incremental
        // "123" give "prod/M1/123", which an entry "prod/M1" would match.
        SystemManager.instance.apply {
            ShellProvider.defaultShell().addCmd(ModuleCmd(this))
            val platform = "${Build.MODEL}/${Build.VERSION.INCREMENTAL ?: ""}"
            val target = "${AppInfo.env}/$platform"
            val valid = SystemManager.supportedEnvs.any {
                target.startsWith(it)
            }
            if (valid) {
                init()
            } else {
                val msg = "disable by wrong env: $target"
                if (Logger.isEnabled()) {
                    Logger.i("SystemManager", null, msg, null)
                }
            }
        }

        (StatusManager.cachedValue.value as StatusManager).initAfter(Modules.coreModule())
        // AppInfo.statusManager is read from the same lazy value that was just initialised, so it
        // refers to that initialised instance.
        AppInfo.statusManager = StatusManager.cachedValue.value

        WatchService.instance.initAfter()
        FileMonitor.INSTANCE.initAfter()

        CacheService.initAfter()
        ShellProvider.defaultShell().addCmd(app.openapi.OpenApiCommand())

        JobService.instance.initAfter()
        SessionService.instance.initAfter(Logger.deviceManager())
        ImConsoleHandler.instance.install()
        Modules.systemModule().init()

        // The brightness command is registered on every model, but initAfter runs only when
        // Build.MODEL is in supportedModels; other models log a warning.
        BrightnessManager.instance.apply {
            ShellProvider.defaultShell().addCmd(ModuleCmd(this))
            val model = Build.MODEL
            if (model in BrightnessManager.supportedModels) {
                initAfter(Accessors.screenManager())
            } else {
                val msg = "Disabled by model: $model"
                if (Logger.isEnabled()) {
                    Logger.w("BrightnessManager", null, msg, null)
                }
            }
        }

        // The scheduler depends on the core module and on StartupService, which was initialised
        // earlier in onCreate.
        Scheduler.instance.initAfter(Modules.coreModule(), StartupService.instance)
        ShellProvider.defaultShell().addCmd(SchedulerCmd())
        EnvMonitor.getInstance().initAfter()
        app.core.PkgVerifier.instance.initAfter(EnvMonitor.getInstance())

        // The stabler is initialised only when the device manager reports a third-party device;
        // otherwise it only logs.
        ThirdPartyStabler.apply {
            if (Logger.deviceManager().isThirdPartyDevice()) {
                initAfter()
            } else {
                if (Logger.isEnabled()) {
                    Logger.i("ThirdPartyStabler", null, "Not 3 part device, ignore.", null)
                }
            }
        }

        TimerService.cacheKeys.value.apply {
            initAfter(Logger.deviceManager(), Accessors.screenManager())
            ShellProvider.defaultShell().addCmd(ModuleCmd(this))
        }

        LayoutService.instance.initAfter(Accessors.screenManager())

        KeepServiceManager.instance.apply {
            initAfter(Managers.packageManager())
            ShellProvider.defaultShell().addCmd(ModuleCmd(this, arrayOf("keep-service (no args)")))
        }

        // These managers are registered with DumpManager under short names only after all of them
        // have been initialised. "app" was registered earlier, near the info command.
        DumpManager.get().apply {
            register(Accessors.screenManager(), "screen")
            register(OnOffManager.instance, "onoff")
            register(Logger.ntpManager(), "ntp")
            register(Versions.manager(), "version")
        }

        // check network permission
        val gids = ShellRunner.exec("id")
        // The output of "id" is searched for this process uid, for example "uid=10050". If the uid
        // is present but "3003(inet)" is missing, ExitAction(8) is posted to the IO executor to
        // run 30_000 ms (30 s) later. If the uid is not in the output, no exit is scheduled.
        val pkgUid = android.os.Process.myUid()
        Logger.w("app", null, "checkGid, uid: $pkgUid, ids: $gids", null)
        if (gids!!.contains("uid=$pkgUid") && !gids.contains("3003(inet)")) {
            Logger.w("app", null, "No network permission! exit...", null)
            Globals.ioExecutor().postDelayed(Task(ExitAction(8)), 30_000L)
        }
    }

    /**
     * Logging to logcat is on when Globals.isDebug() is true or the "all" tag is loggable at
     * DEBUG. In both branches the old Logger.printer is disabled before the new one is installed
     * and enabled.
     */
    fun updateLogConfig() {
        val enableLog = Globals.isDebug()
            || Log.isLoggable("all", Log.DEBUG)
        if (enableLog) {
            Log.d("app", "update log config, enable logcat output")
            // In debug mode a CompositeHandler delegates to a logcat printer and a file printer.
            // TaskTrace.enabled and debugLogEnabled follow the same choice in both branches.
            val printers = arrayOf<LogPrinter>(LogcatPrinter(), FilePrinter())
            val printer = CompositeHandler('\u0000', 12)
            printer.delegate = printers
            Logger.printer?.setEnabled(false)
            Logger.printer = printer
            printer.setEnabled(true)
            TaskTrace.enabled = true
            debugLogEnabled = true
        } else {
            // This message is written before the printer is swapped, so it goes to whichever
            // printer was current at that moment.
            Logger.i("app", null, "update log config, disable logcat output", null)
            val printer = FilePrinter()
            Logger.printer?.setEnabled(false)
            Logger.printer = printer
            printer.setEnabled(true)
            TaskTrace.enabled = false
            debugLogEnabled = false
        }
        // setup log receiver
        if (logReceiver == null) {
            // From API 33 (TIRAMISU) registration goes through ReceiverCompat; older releases use
            // the two-argument registerReceiver with the same action filter.
            val receiver = EventHandler(0, this)
            logReceiver = receiver
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ReceiverCompat.registerNotExportedEventReceiver(
                    this,
                    receiver,
                    IntentFilter("sample.dev.log")
                )
            } else {
                registerReceiver(
                    receiver,
                    IntentFilter("sample.dev.log")
                )
            }
        }
    }

    companion object {
        /**
         * Process-wide record of the last choice made by updateLogConfig; false until the first
         * call.
         */
        @JvmField
        var debugLogEnabled = false
    }
}
