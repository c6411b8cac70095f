/*
 * Handles the eth-config console command: it shows the ethernet config, applies a DHCP or static
 * config, and guards a change with a timed rollback unless it is confirmed. A change flows from
 * handleCmd through parseIpConfig into applyConfig, which checks the service and link state over
 * binder through queryEthernet, saves the current config, starts the rollback countdown, and then
 * posts the new config to the main scope after 500 ms. maybeRollback reschedules itself at most
 * two seconds apart until the 20-second deadline passes, and then it reapplies the saved config. A
 * confirm cancels the pending task and zeroes rollbackDeadline, and the store observer set up in
 * init loads the stored last config into lastConfig.
 */
package app.console

import adb.EthernetModule
import adb.ValbeRenClient
import adb.ServiceProxy
import android.os.Parcel
import android.os.RemoteException
import android.os.SystemClock
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import app.binding.BoundFunction
import app.im.ImManager
import app.pkg3.ActionDispatcher
import app.bridge.ImEventRelay
import monitor.SystemApiImpl.Companion.describeIpConfig
import app.screen2.FunctionRefAdapter
import app.job.Arg3Task
import app.job.FunctionTask
import app.pkg2.Broadcaster
import app.recovery.BackgroundTask as ApkRecoveryManager
import app.runtime.AppGlobals
import app.util4.ByteUtils as ServiceStates
import com.dorsazo.module.shell.CmdInfo
import dorsazo.client.KeyValueStore
import ipc.EthernetManagerModule
import ipc.EthernetManagerModuleProxy
import net.ConnectionConfig
import java.io.IOException
import java.util.Locale
import sorting.ActionBuilder

class EthConfigCmd : BaseCommand(info, null) {
    companion object {
        @JvmField
        val info = CmdInfo(
            "eth-config", "Config ethernet.",
            arrayOf(
                "eth-config <dhcp/static/confirm> <-ip xxx> [-prefix xxx] [-gate xxx] [-dns xxx] [-dev xxx] [--noConfirm]",
                "dhcp: use dhcp for ethernet ip lookup.",
                "static -ip 192.168.1.23 -prefix 24 -gate 192.168.1.1 -dns 192.168.1.1 -dev eth1",
                "  -prefix, -gate, -dns is optional. You can do eth-config static -ip 192.168.1.23 for static use.",
                "  In this case, prefix will be 24, gate & dns will be 192.168.1.1",
                "--noConfirm: set eth config without confirm, no rollback protection",
                "--ignoreState: ignore eth current state when set config",
                "confirm: confirm last eth config, or after 20s config will rollback")
        )

        @JvmStatic
        @Throws(IOException::class)
        fun parseIpConfig(c: ArgParser): ConnectionConfig {
            val dnsString = c.getOption("-dns", "").trim()

            val dns: List<String> =
                if (dnsString.isNotEmpty()) dnsString.split(",")
                else emptyList()

            val mode = c.positional[0]
            val ip = c.getOption("-ip", "")

            val prefix = c.getIntOption("-prefix", 24)
            val gate = c.getOption("-gate", "")
            val config = IpConfig(mode, ip, prefix, gate, dns)
            return config.toNetConfig()
        }
    }

    @JvmField
    val netDevices: Broadcaster
    @JvmField
    val manager: ValbeRenClient
    @JvmField
    val ethernetController: EthernetModule

    @JvmField
    val configStore: KeyValueStore

    /**
     * Pending tick of the rollback countdown, kept so that a confirm or a new console config can
     * cancel it.
     */
    @JvmField
    var rollbackTask: Arg3Task? = null
    /**
     * Uptime in milliseconds at which the saved config is reapplied. A value of 0 means no
     * rollback is armed, and that value is what makes maybeRollback return at once.
     */
    @JvmField
    var rollbackDeadline = 0L
    /**
     * Set only by maybeRollback when it reverts; confirm and a console call to applyConfig clear
     * it.
     */
    @JvmField
    var pendingRollback: Runnable? = null

    /**
     * Observes the ethconfig_last_config key in the store and routes each value, or an error, to
     * didGotConfig through a bound reference.
     */
    init {
        manager = ValbeRenClient.instance
        netDevices = Broadcaster.instance
        ethernetController = EthernetModule.getInstance()

        configStore = ActionBuilder.createBuilder()
        val listener = ImEventRelay(3, this)
        configStore.observe(
            "ethconfig_last_config",
            configStore.adapter(IpConfig.serializer()),
            BoundFunction(ActionDispatcher(2, this, this::class.java, "didGotConfig", "didGotConfig(Lcom/dorsazo/server/shell/EthConfigHandler\$IpConfig;Ljava/lang/Throwable;)V", 0, 7), null, null, 1)
        )

        // Back online (IM state 5), the console is told about a rollback made while it was away.
        ImManager.instance.addStateListener(listener)
    }

    /** The config stored before the last change, as loaded at start (a confirm leaves it stored). */
    @JvmField
    var lastConfig: IpConfig? = null

    /**
     * The error argument is ignored, and lastConfig takes whatever config arrives, null included.
     */
    fun didGotConfig(config: IpConfig?, error: Throwable?) {
        lastConfig = config
    }

    /**
     * Dispatches on the first positional word. No word prints the current config of the device
     * (eth0 by default), confirm disarms the rollback, and any other word is parsed and applied.
     */
    override fun handleCmd(context: LogSender, c: ArgParser) {
        val device = c.getOption("-dev", "eth0")
        val positional = c.positional

        if (positional.isEmpty()) {
            context.info("Current eth config:" + describeIpConfig(ethernetController.getEthernetInfo(device)))
            return
        } else if (positional[0] == "confirm") {
            // Zeroing rollbackDeadline as well as cancelling the task makes any later
            // maybeRollback call return without reverting.
            val t = rollbackTask
            t?.cancel()

            rollbackTask = null
            rollbackDeadline = 0
            pendingRollback = null
            context.info("confirm eth config")
            return
        }

        val config: ConnectionConfig
        try {
            config = parseIpConfig(c)
        } catch (e: Throwable) {
            context.error("Parse ip config error: " + e.message)
            return
        }

        val flags = c.flags
        // Rollback is armed unless --noConfirm is given, and --ignoreState skips the link checks.
        // Any failure, including a null current config hitting the !! below, is reported as a
        // config error.
        try {
            applyConfig(
                context, device, config, !flags.contains("--noConfirm"),
                flags.contains("--ignoreState")
            )
        } catch (e: Throwable) {
            context.error("Config eth error: " + e.message)
        }
    }

    // Calls the ethernet module over binder; 0 when the module is missing, too old or the call fails.
    private fun queryEthernet(code: Int, device: String?, checkVersion: Boolean): Int {
        // Only a RemoteException maps to 0. Other exceptions, such as one from the proxy cast or
        // one rethrown by readException, propagate to the caller.
        val service = ethernetController.service as EthernetManagerModule?
        if (service == null || checkVersion && !ServiceProxy.isVersionAtLeast(137)) {
            return 0
        }
        return try {
            val proxy = service as EthernetManagerModuleProxy
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                // The token and the optional device string form the request. The reply carries an
                // exception header, which is read first, and then the int result.
                data.writeInterfaceToken("ashy.earl.valberen.module.IEthernetManagerModule")
                if (device != null) {
                    data.writeString(device)
                }
                proxy.remote.transact(code, data, reply, 0)
                reply.readException()
                reply.readInt()
            } finally {
                reply.recycle()
                data.recycle()
            }
        } catch (e: RemoteException) {
            0
        }
    }

    fun applyConfig(
        context: LogSender?,
        device: String,
        config: ConnectionConfig,
        needRollback: Boolean,
        ignoreExistState: Boolean
    ) {
        // A call without a console leaves any armed rollback running.
        if (context != null) {
            val t = rollbackTask
            t?.cancel()

            rollbackTask = null
            rollbackDeadline = 0
            pendingRollback = null
        }

        // Service state 3 is the only one accepted. Any other state becomes an IOException
        // carrying the message for that state.
        val state = manager.state
        if (state != 3) {
            throw IOException(ServiceStates.errorMessageFor(state))
        }

        // The check ignores case, so Eth0 passes while wlan0 or a null interface fails.
        val activeDevice = netDevices.activeInterface()
        if (activeDevice == null || !activeDevice.lowercase(Locale.getDefault()).startsWith("eth")) {
            throw IOException("Current not connect eth:$activeDevice")
        }

        val rollbackHint = if (needRollback) ", please send 'earl:eth-config confirm' before rollback" else ""
        // Services at version 137 or later take the per-device calls 11, 15 and 16, and each must
        // return non-zero. Calls 15 and 16 also require the module version check.
        if (ValbeRenClient.instance.serviceVersion >= 137) {
            if (!ignoreExistState && queryEthernet(11, device, false) == 0) {
                throw IOException("Ethernet not available!")
            } else if (!ignoreExistState && queryEthernet(15, device, true) == 0) {
                throw IOException("Ethernet not enable!")
            } else if (!ignoreExistState && queryEthernet(16, device, true) == 0) {
                throw IOException("Ethernet not connected!")
            }

            // The current config is read before the new one is posted, so saveAndScheduleRollback
            // stores the config to return to. A null result fails at the !! with a
            // NullPointerException.
            val state = ethernetController.getEthernetInfo(device)
            context?.info("Current eth config:" + describeIpConfig(state) + rollbackHint)
            context?.info("New eth config: " + describeIpConfig(config))
            if (needRollback) {
                saveAndScheduleRollback(context, device, state!!)
            }

            // The new config goes out 500 ms later on the main scope, after the console messages
            // and the rollback save.
            AppGlobals.mainScope.postDelayed(
                FunctionTask(
                    ApkRecoveryManager(this, device, config, 5)
                ),
                500L
            )
            return
        }

        // Older services use the device-less calls 3, 7 and 8. Call 8 must return exactly 2 rather
        // than any non-zero value.
        if (!ignoreExistState && queryEthernet(3, null, false) == 0) {
            throw IOException("Ethernet not available!")
        } else if (!ignoreExistState && queryEthernet(7, null, false) == 0) {
            throw IOException("Ethernet not enable!")
        } else if (!ignoreExistState && queryEthernet(8, null, false) != 2) {
            throw IOException("Ethernet not connected!")
        }

        // Reads the info without a device argument, although device is still passed on to the
        // rollback.
        val current = ethernetController.getEthernetInfo()
        context?.info("Current eth config:" + describeIpConfig(current) + rollbackHint)
        context?.info("New eth config: " + describeIpConfig(config))
        if (needRollback) {
            saveAndScheduleRollback(context, device, current!!)
        }

        AppGlobals.mainScope.postDelayed(
            // Applies the new config to the ethernet interface.
            FunctionTask { ethernetController.setEthernetConfig(config) },
            500L
        )
    }

    /**
     * Persists the config being replaced, then arms a 20-second uptime deadline and runs the first
     * countdown tick straight away.
     */
    fun saveAndScheduleRollback(context: LogSender?, device: String, config: ConnectionConfig) {
        val v = IpConfig.toIpConfig(config)
        configStore.put("ethconfig_last_config", configStore.adapter(IpConfig.serializer()), v)
        rollbackDeadline = SystemClock.uptimeMillis() + 20000L

        maybeRollback(context, device, config)
    }

    /**
     * Each tick either reverts, once the deadline has passed, or reschedules itself. Example:
     * armed at uptime 100000, the deadline is 120000. A tick at 101000 prints 19 and waits 2000
     * ms, a tick at 119500 waits only 500 ms, and a tick at 120000 or later reverts.
     */
    fun maybeRollback(context: LogSender?, device: String, config: ConnectionConfig) {
        if (rollbackDeadline <= 0) return
        val now = SystemClock.uptimeMillis()
        if (now >= rollbackDeadline) {
            context?.error("rollback eth config: " + describeIpConfig(config))
            // The stored key is removed, so the reverted config is no longer held as the last one.
            KeyValueStore.remove(configStore,
                arrayOf("ethconfig_last_config")
            )
            val nextPending = Runnable { context?.info("eth config rolled back: " + describeIpConfig(config)) }
            pendingRollback = nextPending

            // The old config is reapplied directly, since the link state checks may fail while
            // the new config is active.
            if (ValbeRenClient.instance.serviceVersion >= 137) {
                // The revert uses the same version split and the same 500 ms delay as applyConfig,
                // but it skips that method's state checks.
                AppGlobals.mainScope.postDelayed(FunctionTask(ApkRecoveryManager(this, device, config, 5)), 500L)
            } else {
                AppGlobals.mainScope.postDelayed(FunctionTask { ethernetController.setEthernetConfig(config) }, 500L)
            }
            return
        }

        context?.info("Please send confirm before rollback(" + (rollbackDeadline - now) / 1000 + ")")
        // Ticks are at most 2 s apart. Near the end the delay shrinks to the time left, so the
        // last tick lands on the deadline.
        val delay = (rollbackDeadline - now).coerceAtMost(2000L)
        val task = Arg3Task(
            FunctionRefAdapter(
                3,
                this,
                EthConfigCmd::class.java,
                "maybeRollback",
                "maybeRollback(Lcom/dorsazo/shell/CmdHandler\$RunContext;Ljava/lang/String;Lashy/earl/valberen/module/net/IpConfiguration;)V",
                0,
                11
            ),
            context,
            device,
            config
        )
        // Stored in rollbackTask so that confirm or a new console applyConfig can cancel it before
        // it fires.
        AppGlobals.mainScope.postDelayed(task, delay)
        rollbackTask = task
    }
}
