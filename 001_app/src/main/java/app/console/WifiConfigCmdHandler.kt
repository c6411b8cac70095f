/*
 * Implements the "wifi-config" console command, which turns wifi on or off, lists and scans
 * networks, connects, saves and forgets configs, and reports status. handleCmd parses the
 * arguments and either calls the wifi module's binder proxy directly or goes through connectConfig
 * or saveConfig. Unless "--noConfirm" is given, those two methods first store the currently active
 * config and start a countdown in maybeRollback; if "confirm" does not call cancelRollback within
 * the timeout, the old config is re-applied. rollbackDeadline, rollbackTask and rollbackCallback
 * hold the countdown state, and wifiStateReceiver, pendingConfigs and stateCallback collect
 * network-state changes for the console that started the change.
 */
package app.console

import adb.ActionCallback
import adb.ValbeRenClient
import adb.ScanCallbackImpl
import adb.ServiceProxy
import adb.WifiManagerHolder
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.Parcel
import android.os.RemoteException
import android.os.SystemClock
import app.im.ImManager
import app.binding.BoundFunction as LoadCallback
import app.job.FunctionTask
import app.job.RunnableTask
import app.json.DirectExecutor
import app.runtime.AppGlobals
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.RunContext
import app.util4.ByteUtils
import app.profile.install.MultiDispatcher as ContextCallback
import app.bridge.ImEventRelay
import com.dorsazo.module.shell.CmdInfo
import dorsazo.client.KeyValueStore
import ipc.WifiManagerModule2Proxy
import java.io.IOException
import java.util.Locale
import lexer.MuxerHolder
import net.ConnectionConfig
import sorting.ActionBuilder
import wifi.WifiConfiguration
import wifi.WifiKeyMgmtNames

/**
 * Every action runs from handleCmd; the fields below hold scan, rollback and receiver state across
 * invocations of the command.
 */
class WifiConfigCmdHandler : BaseCommand(cmdInfo, AppGlobals.mainLoop) {
    companion object {
        /**
         * Help text shown for the command; the parsing in handleCmd, not this text, decides which
         * options actually take effect.
         */
        val cmdInfo = CmdInfo(
            "wifi-config", "wifi configuration",
            "wifi-config <enable/disable/list/scan/connect/forget/save/confirm>",
            "enable/disable: wifi on off switch",
            "list: list current saved configs",
            "scan: scan wifi list",
            "connect [-id xx] <-type x> <-ssid x> [-pass x] [--noConfirm --hidden]: connect to saved wifi or new config wifi",
            "--noConfirm: set eth config without confirm, no rollback protection",
            "--hidden: a hidden wifi",
            "-pass: pre share key for wpa/wpa2 etc",
            "-type: wifi secure type, support types:",
            "  open: open network (no encryption)",
            "  wep: wep network(Legacy, insecure)",
            "  psk: wpa/wpa2 personal (pre-shared key)",
            "  eap: wpa/wpa2 enterprise (802.1x)",
            "  sae: wpa3 personal (sae)",
            "  owe: enhanced open (owe)",
            "  wapi-psk: wapi personal (china standard)",
            "  wapi-cert: wapi enterprise (china standard)",
            "  wpa3-enterprise: wpa3 enterprise",
            "  wpa3-enterprise-192: wpa3 enterprise 192-bit (suite b)",
            "  passpoint-r1-r2: passpoint r1/r2 (hotspot 2.0)",
            "  passpoint-r3: passpoint r3 (hotspot 2.0)",
            "  dpp: easy connect (dpp)",
            "confirm: confirm last eth config, or after 20s config will rollback",
            "Example:",
            "  connect to exist network: connect -id 0",
            "  connect to new network: connect -type psk -ssid xxx -pass xxx --hidden",
            "save <-id xx> <-mode dhcp/static> <-ip xxx> [-prefix xxx] [-gate xxx] [-dns xxx] [--noConfirm]: save a config",
            "  dhcp: use dhcp for ethernet ip lookup.",
            "  static -ip 192.168.1.23 -prefix 24 -gate 192.168.1.1 -dns 192.168.1.1",
            "    -prefix, -gate, -dns is optional. You can do eth-config static -ip 192.168.1.23 for static use.",
            "    In this case, prefix will be 24, gate & dns will be 192.168.1.1",
            "Example:",
            "  save as dhcp: save -id 0 -mode dhcp",
            "  save as static: save -id 0 -mode static -ip 192.168.1.102 -prefix 24 -gate 192.168.1.1 -dns 192.168.1.1",
            "--noConfirm: set eth config without confirm, no rollback protection",
            "forget -id <id>: forget a network by id",
        )

        /**
         * Total time in milliseconds a connect or save has before it is rolled back without
         * "confirm".
         */
        private const val ROLLBACK_WIFI_TIMEOUT = 20000L
        /**
         * Longest gap in milliseconds between countdown checks, so the console gets a prompt about
         * every 2 s (about ten prompts over 20 s).
         */
        private const val ROLLBACK_WIFI_INTERVAL = 2000L

        /**
         * Builds a one-line summary of a config for console output, covering id, bssid, ssid, key
         * management, psk, the hidden flag and IP settings.
         */
        fun describeConfig(config: WifiConfiguration): String {
            val builder = StringBuilder()
            // Pads the id to width 2, so id 3 prints as " 3" and list output lines up.
            builder.append("id: ").append(String.format(Locale.CHINA, "%2d", config.networkId))
            builder.append(", bssid: ").append(config.bssid)
            builder.append(", ssid: ").append(config.ssid)

            builder.append(", key: [")
            val keyMgmt = config.allowedKeyManagement
            // A saved config carries the module's key text instead of bits.
            if (keyMgmt.isEmpty && config.keyMgmt != null) builder.append(config.keyMgmt)
            // Each set bit is named from WifiKeyMgmtNames.strings; indexes 18 and above print as
            // "??". Each name keeps a trailing comma, so bit 1 alone gives "key: [<name>,]".
            for (i in 0..<keyMgmt.length()) {
                if (keyMgmt[i]) {
                    builder.append(if (i < 18) WifiKeyMgmtNames.strings[i] else "??").append(",")
                }
            }
            // The psk is appended exactly as stored, including any quotes that buildConfig added.
            builder.append("]/").append(config.psk)
            if (config.hidden) builder.append(", hidden")

            // IP settings are rendered through IpConfig, the same conversion armRollback uses to
            // store the previous config.
            val ipConfig = IpConfig.toIpConfig(config.connection)
            builder.append(", ").append(ipConfig)
            return builder.toString()
        }

        /**
         * Turns the save options into a ConnectionConfig. It may throw IOException from
         * toNetConfig, which is why both save paths call it inside runCatching.
         */
        @Throws(IOException::class)
        fun parseSaveConfig(args: ArgParser): ConnectionConfig {
            val dns = args.getString("-dns", "").trim().let { text ->
                if (text.isNotEmpty()) {
                    text.split(",")
                } else {
                    listOf()
                }
            }
            // "-prefix" defaults to 24 when absent. An absent "-mode", "-ip" or "-gate" is passed
            // on as an empty string for IpConfig to handle.
            return IpConfig(
                mode = args.getString("-mode", ""),
                ip = args.getString("-ip", ""),
                prefix = args.getIntOption("-prefix", 24),
                gate = args.getString("-gate", ""),
                dns = dns
            ).toNetConfig()
        }
    }

    /**
     * Created by the first "scan" and then reused, so the scan callback is registered at most once
     * for the life of this handler.
     */
    var scanListener: MuxerHolder? = null
    /**
     * The countdown task currently posted by maybeRollback; cancelRollback cancels it.
     */
    var rollbackTask: FunctionTask? = null
    /**
     * Set when a rollback fires and cleared by cancelRollback. It is read outside this class
     * through the relay registered in init.
     */
    var rollbackCallback: Runnable? = null
    /**
     * Set by registerStateReceiver to flush pendingConfigs to the console that started the change.
     */
    var stateCallback: Runnable? = null
    /**
     * Non-null while a network-state receiver is registered. registerStateReceiver adds it for
     * console calls and removes it for calls without a context.
     */
    var wifiStateReceiver: NetworkStateReceiver? = null
    @JvmField
    val wifiModule = WifiManagerHolder.getInstance()
    val wifiManager = AppGlobals.appContext.getSystemService("wifi") as WifiManager
    val configStorage = ActionBuilder.getStore()
    val wifiService = ValbeRenClient.getInstance()

    /**
     * Registers two things at construction: an observer for the stored last config under
     * "wificonfig_last_info", and an IM state listener that is handed this handler.
     */
    init {
        configStorage.observe(
            "wificonfig_last_info", configStorage.adapter(WifiConfig.serializer()),
            LoadCallback(this::didGotConfig, null, null, 1)
        )
        ImManager.getInstance().addStateListener(ImEventRelay(4, this))
    }

    private fun didGotConfig(config: WifiConfig?, error: Throwable?) {
    }

    /**
     * State messages queued for the console; stateCallback prints them in order and then empties
     * the list.
     */
    val pendingConfigs = ArrayList<LogEntry>()
    /**
     * Absolute uptime in milliseconds at which a rollback fires. Any value of zero or below means
     * no countdown is active.
     */
    var rollbackDeadline = -1L

    /**
     * Stops the countdown and drops rollbackCallback. The config stored under
     * "wificonfig_last_info" is left in place.
     */
    fun cancelRollback() {
        rollbackTask?.cancel()
        rollbackTask = null
        rollbackDeadline = 0
        rollbackCallback = null
    }

    /**
     * Prints the count first, then one describeConfig line per saved network. A null result from
     * the module counts as 0.
     */
    fun listConfigs(context: RunContext) {
        val configs = wifiModule.getConfiguredNetworks()
        val builder = StringBuilder()
        builder.append("Total ").append(configs?.size ?: 0).append(" saved configs:\n")
        configs?.forEach {
            builder.append("  ").append(describeConfig(it)).append("\n")
        }
        context.info(builder.toString())
    }

    /**
     * Maps each "-type" name to the case number used in buildConfig's when. Lookup uses the first
     * matching name, and the numbers are not in list order ("owe" is 6, "wpa3-enterprise-192" is
     * 5).
     */
    val securityTypes = listOf(
        "open" to 0, "wep" to 1, "psk" to 2,
        "eap" to 3, "sae" to 4, "owe" to 6,
        "wapi-psk" to 7, "wapi-cert" to 8,
        "wpa3-enterprise" to 9,
        "wpa3-enterprise-192" to 5,
        "passpoint-r1-r2" to 11,
        "passpoint-r3" to 12,
        "dpp" to 13
    )

    /**
     * Dispatches on the first positional argument. With no positional argument, the null branch
     * prints the current status.
     */
    override fun handleCmd(context: RunContext, args: ArgParser) {
        when (args.positional.getOrNull(0)) {
            "enable", "disable" -> {
                // Raw binder call with transaction code 1, carrying 1 for enable or 0 for disable.
                // A non-zero reply int becomes true; an older service, a missing proxy or a
                // RemoteException all print false.
                val target = if (args.positional[0] == "enable") 1 else 0
                val enable = if (ServiceProxy.isVersionAtLeast(155)) {
                    wifiModule.proxy?.let { proxy ->
                        try {
                            val remote = (proxy as WifiManagerModule2Proxy).remote
                            val data = Parcel.obtain()
                            val reply = Parcel.obtain()
                            try {
                                data.writeInterfaceToken("ashy.earl.valberen.module.IWifiManagerModule2")
                                data.writeInt(target)
                                remote.transact(1, data, reply, 0)
                                reply.readException()
                                reply.readInt() != 0
                            } finally {
                                reply.recycle()
                                data.recycle()
                            }
                        } catch (e: RemoteException) {
                            false
                        }
                    } ?: false
                } else false
                context.info("set wifi ${args.positional[0]}: $enable")
            }
            "list" -> listConfigs(context)
            "scan" -> {
                // Registers the listener through transaction 5 before the first scan request. The
                // executor and listener are set under the callback's lock so a callback arriving
                // at the same time sees both.
                if (scanListener == null) {
                    val listener = MuxerHolder(this, context)
                    if (ServiceProxy.isVersionAtLeast(155)) {
                        val proxy = wifiModule.proxy
                        if (proxy != null) {
                            try {
                                val callback = listener.callback as ScanCallbackImpl
                                synchronized(callback.lock) {
                                    callback.executor = DirectExecutor
                                    callback.listener = listener
                                }
                                val remote = (proxy as WifiManagerModule2Proxy).remote
                                val data = Parcel.obtain()
                                val reply = Parcel.obtain()
                                try {
                                    data.writeInterfaceToken("ashy.earl.valberen.module.IWifiManagerModule2")
                                    data.writeStrongInterface(callback)
                                    remote.transact(5, data, reply, 0)
                                    reply.readException()
                                    reply.readInt()
                                } finally {
                                    reply.recycle()
                                    data.recycle()
                                }
                            } catch (e: RemoteException) {
                            }
                        }
                    }
                    // Stored even when registration was skipped or failed, so later scans do not
                    // try to register again.
                    scanListener = listener
                }
                context.info("start scan...")
                // Each scan sends transaction 3 and ignores the reply int. Results arrive through
                // the listener registered above, not through this call.
                if (!ServiceProxy.isVersionAtLeast(155)) return
                val proxy = wifiModule.proxy ?: return
                try {
                    val remote = (proxy as WifiManagerModule2Proxy).remote
                    val data = Parcel.obtain()
                    val reply = Parcel.obtain()
                    try {
                        data.writeInterfaceToken("ashy.earl.valberen.module.IWifiManagerModule2")
                        remote.transact(3, data, reply, 0)
                        reply.readException()
                        reply.readInt()
                    } finally {
                        reply.recycle()
                        data.recycle()
                    }
                } catch (e: RemoteException) {
                    context.error("start scan error: $e")
                }
            }
            "connect" -> {
                // With "-id" of 0 or more, connects to that saved network; otherwise a new config
                // is built from "-type", "-ssid" and the other options. Both paths catch the
                // IOException that connectConfig throws when the service is not ready.
                val id = args.getIntOption("-id", -1)
                val needConfirm = !args.flags.contains("--noConfirm")
                if (id >= 0) {
                    val configs = wifiModule.getConfiguredNetworks()
                    val config = configs?.find { it.networkId == id }
                    if (config == null) {
                        context.error("No saved config with network id: $id")
                    } else {
                        runCatching {
                            connectConfig(context, config, needConfirm, configs)
                        }.onFailure {
                            context.error("connect wifi error: $it")
                        }
                    }
                } else {
                    // A null result means buildConfig has already printed the reason.
                    val config = buildConfig(context, args) ?: return
                    runCatching {
                        connectConfig(context, config, needConfirm, wifiModule.getConfiguredNetworks())
                    }.onFailure {
                        context.error("connect wifi error: $it")
                    }
                }
            }
            "forget" -> {
                // Forget needs a valid saved id. On a missing or unknown id it prints the saved
                // list so the user can pick one.
                val id = args.getIntOption("-id", -1)
                if (id < 0) {
                    context.error("Please set forget network with '-id'")
                    listConfigs(context)
                    return
                }
                val configs = wifiModule.getConfiguredNetworks()
                val config = configs?.find { it.networkId == id }
                if (config == null) {
                    context.error("No such config[id:$id]")
                    listConfigs(context)
                    return
                }
                context.info("Try to forget config: ${describeConfig(config)}")
                val listener = ContextCallback(26, context)
                // On an older service or with no proxy, the command stops silently after the "Try
                // to forget" line. Otherwise the result is reported on the main looper through the
                // callback.
                if (!ServiceProxy.isVersionAtLeast(155)) return
                val proxy = wifiModule.proxy ?: return
                try {
                    val callback = ActionCallback(Looper.getMainLooper(), listener)
                    (proxy as WifiManagerModule2Proxy).forgetNetwork(id, callback)
                } catch (e: RemoteException) {
                    context.error("forget config error: $e")
                }
            }
            "save" -> {
                val id = args.getIntOption("-id", -1)
                val needConfirm = !args.flags.contains("--noConfirm")
                // With "-id", only the IP settings of that saved network are replaced before
                // saving.
                if (id >= 0) {
                    val configs = wifiModule.getConfiguredNetworks()
                    val config = configs?.find { it.networkId == id }
                    if (config == null) {
                        context.error("No saved config with network id: $id")
                    } else {
                        runCatching {
                            config.connection = parseSaveConfig(args)
                            saveConfig(context, config, needConfirm, configs)
                        }.onFailure {
                            context.error("Can't save config: $it")
                        }
                    }
                } else {
                    // A new config is refused when any saved network has the same ssid or bssid,
                    // which sends edits through "-id" instead of creating duplicates.
                    val config = buildConfig(context, args) ?: return
                    val configs = wifiModule.getConfiguredNetworks()
                    val existed = configs?.find {
                        (config.ssid != null && it.ssid == config.ssid) ||
                            (config.bssid != null && it.bssid == config.bssid)
                    }
                    if (existed != null) {
                        context.error("Config already saved, you need use -id modify it.")
                    } else {
                        runCatching {
                            config.connection = parseSaveConfig(args)
                            saveConfig(context, config, needConfirm, configs)
                        }.onFailure {
                            context.error("Can't save config: $it")
                        }
                    }
                }
            }
            "confirm" -> {
                // Stops the pending countdown, so the new config stays in place.
                cancelRollback()
                context.info("confirm wifi config")
            }
            null -> {
                val connection = wifiModule.getConnectionInfo()
                val ipConfig = wifiManager.dhcpInfo
                // Stays -1 when the state cannot be queried (older service, no proxy or
                // RemoteException). The status line then shows "unknown--1".
                var state = -1
                if (ServiceProxy.isVersionAtLeast(155)) {
                    val proxy = wifiModule.proxy
                    if (proxy != null) {
                        try {
                            val remote = (proxy as WifiManagerModule2Proxy).remote
                            val data = Parcel.obtain()
                            val reply = Parcel.obtain()
                            state = try {
                                data.writeInterfaceToken("ashy.earl.valberen.module.IWifiManagerModule2")
                                remote.transact(2, data, reply, 0)
                                reply.readException()
                                reply.readInt()
                            } finally {
                                reply.recycle()
                                data.recycle()
                            }
                        } catch (e: RemoteException) {
                        }
                    }
                }
                val stateString = when (state) {
                    WifiManager.WIFI_STATE_ENABLING -> "enabling"
                    WifiManager.WIFI_STATE_ENABLED -> "enabled"
                    WifiManager.WIFI_STATE_DISABLING -> "disabling"
                    WifiManager.WIFI_STATE_DISABLED -> "disabled"
                    else -> "unknown-$state"
                }
                context.info("Wifi state: ${stateString}\nCurrent wifi: $connection\nCurrent info: $ipConfig")
            }
            else -> {
                context.error("Unsupported cmd: ${args.positional[0]}")
            }
        }
    }

    /**
     * Returns null after printing an error when neither "-ssid" nor "-bssid" is given or the type
     * name is unknown. The type defaults to "open".
     */
    fun buildConfig(context: RunContext, args: ArgParser): WifiConfiguration? {
        val ssid = args.getString("-ssid", null)
        val bssid = args.getString("-bssid", null)
        if (bssid == null && ssid == null) {
            context.error("must set bssid or ssid(wifi name without quote)")
            return null
        }
        val hidden = args.flags.contains("--hidden")
        val typeName = args.getString("-type", "open")
        val type = securityTypes.find { it.first == typeName }?.second
        if (type == null) {
            context.error("Unsupported type[$typeName], must be one of ${securityTypes.map { it.first }}")
            return null
        }
        val password = args.getString("-pass", "")
        val config = WifiConfiguration()
        if (ssid != null && ssid.length != 0) {
            // Wraps the ssid in double quotes, so -ssid myNet is stored as "myNet" in quotes. An
            // empty ssid passes the check above but is not set.
            config.ssid = "\"$ssid\""
        }
        if (bssid != null && bssid.length != 0) {
            config.bssid = bssid
        }
        config.hidden = hidden
        val keyMgmt = config.allowedKeyManagement
        // All five bit sets are cleared first, so only the bits of the chosen branch remain.
        keyMgmt.clear()
        val protocols = config.allowedProtocols
        protocols.clear()
        val authAlgorithms = config.allowedAuthAlgorithms
        authAlgorithms.clear()
        val pairwiseCiphers = config.allowedPairwiseCiphers
        pairwiseCiphers.clear()
        val groupCiphers = config.allowedGroupCiphers
        groupCiphers.clear()
        // Types without a branch here keep all bits cleared
        when (type) {
            0 -> {
                keyMgmt.set(0)
                authAlgorithms.set(0)
            }
            2 -> {
                keyMgmt.set(1)
                protocols.set(0)
                protocols.set(1)
                authAlgorithms.set(0)
                pairwiseCiphers.set(1)
                pairwiseCiphers.set(2)
                groupCiphers.set(2)
                groupCiphers.set(3)
                groupCiphers.set(0)
                groupCiphers.set(1)
            }
            3 -> {
                keyMgmt.set(3)
                protocols.set(0)
                protocols.set(1)
                authAlgorithms.set(0)
                pairwiseCiphers.set(1)
                pairwiseCiphers.set(2)
                groupCiphers.set(2)
                groupCiphers.set(3)
                groupCiphers.set(0)
                groupCiphers.set(1)
            }
            4 -> {
                keyMgmt.set(8)
                protocols.set(1)
                authAlgorithms.set(0)
                pairwiseCiphers.set(2)
                pairwiseCiphers.set(5)
                pairwiseCiphers.set(3)
                groupCiphers.set(3)
                groupCiphers.set(7)
                groupCiphers.set(5)
            }
            5 -> {
                keyMgmt.set(10)
                protocols.set(1)
                authAlgorithms.set(0)
                pairwiseCiphers.set(3)
                groupCiphers.set(5)
            }
            6 -> {
                keyMgmt.set(9)
                protocols.set(1)
                authAlgorithms.set(0)
                pairwiseCiphers.set(2)
                pairwiseCiphers.set(5)
                pairwiseCiphers.set(3)
                groupCiphers.set(3)
                groupCiphers.set(7)
                groupCiphers.set(5)
            }
        }
        // The password is quoted the same way as the ssid, and an empty "-pass" leaves psk unset.
        if (password != null && password.length != 0) {
            config.psk = "\"$password\""
        }
        return config
    }

    /**
     * Connects to the given config, optionally arming a rollback to the network that is active
     * now. It throws IOException when the service state is not 3, using the message from
     * ByteUtils.
     */
    fun connectConfig(
        context: RunContext?, config: WifiConfiguration, needConfirm: Boolean,
        configs: ArrayList<WifiConfiguration>?
    ) {
        // Only console calls clear an earlier countdown. Rollback calls pass a null context, so
        // the rollbackCallback set just before them survives.
        context?.let { cancelRollback() }
        val code = wifiService.getState()
        if (code != 3) {
            throw IOException(ByteUtils.errorMessageFor(code))
        }

        val currentWifi = wifiModule.getConnectionInfo()
        // Finds the saved config for the active network, matching by bssid when it is known or
        // else by ssid. That config, not the new one, is what a rollback restores.
        val currentConfig = configs?.find { item ->
            (item.bssid != null && item.bssid == currentWifi?.bssid) || item.ssid == (if (currentWifi != null) {
                currentWifi.getSsidString()
            } else null)
        }
        currentConfig?.let {
            context?.info("Current wifi config: ${describeConfig(it)}")
            if (needConfirm) {
                // Passing false makes a rollback reconnect rather than re-save.
                armRollback(context, it, false)
            }
        }
        context?.info("Try to connect new config: ${describeConfig(config)}")
        // A null context (a rollback run) unregisters the receiver instead of registering it.
        registerStateReceiver(context)
        // The actual connect runs on the main scope after 100 ms. The final argument, 1 here and 0
        // in saveConfig, is the only difference between the two tasks.
        AppGlobals.mainScope.postDelayed(
            RunnableTask(ConnectOrSaveTask(this, config, context, 1)), 100L
        )
    }

    /**
     * Same flow as connectConfig, except that a rollback re-saves the previous config and the
     * posted task is created with 0.
     */
    fun saveConfig(
        context: RunContext?, config: WifiConfiguration, needConfirm: Boolean,
        configs: ArrayList<WifiConfiguration>?
    ) {
        context?.let { cancelRollback() }
        val code = wifiService.getState()
        if (code != 3) {
            throw IOException(ByteUtils.errorMessageFor(code))
        }

        val currentWifi = wifiModule.getConnectionInfo()
        val currentConfig = configs?.find { item ->
            (item.bssid != null && item.bssid == currentWifi?.bssid) || item.ssid == (if (currentWifi != null) {
                currentWifi.getSsidString()
            } else null)
        }
        currentConfig?.let {
            context?.info("Current wifi config: ${describeConfig(it)}")
            if (needConfirm) {
                armRollback(context, it, true)
            }
        }
        context?.info("Try to save config: ${describeConfig(config)}")
        registerStateReceiver(context)
        AppGlobals.mainScope.postDelayed(
            RunnableTask(ConnectOrSaveTask(this, config, context, 0)), 100L
        )
    }

    /**
     * Persists the previous config's bssid, ssid and IP settings under "wificonfig_last_info",
     * sets the deadline ROLLBACK_WIFI_TIMEOUT ahead and runs the first countdown check
     * immediately.
     */
    fun armRollback(context: RunContext?, config: WifiConfiguration, isSaveOnly: Boolean) {
        val lastConfig = WifiConfig(config.bssid, config.ssid, IpConfig.toIpConfig(config.connection))
        configStorage.save(
            "wificonfig_last_info", configStorage.adapter(WifiConfig.serializer()), lastConfig
        )
        rollbackDeadline = SystemClock.uptimeMillis() + ROLLBACK_WIFI_TIMEOUT
        maybeRollback(context, config, isSaveOnly)
    }

    /**
     * Runs as a countdown. Each run either fires the rollback or prompts and re-posts itself.
     */
    fun maybeRollback(context: RunContext?, config: WifiConfiguration, isSaveOnly: Boolean) {
        // A deadline of zero or below means "confirm" or another cancel has already happened, so
        // nothing is posted again.
        if (rollbackDeadline <= 0L) return
        val now = SystemClock.uptimeMillis()
        val deadline = rollbackDeadline
        // On expiry, the stored entry is removed and the previous config is re-applied with
        // needConfirm false, so the rollback itself never arms another countdown.
        if (now >= deadline) {
            context?.error("rollback wifi config: ${describeConfig(config)}")
            KeyValueStore.remove(configStorage, arrayOf("wificonfig_last_info"))
            // Sent once the IM is back (ImEventRelay): the console learns of the rollback.
            rollbackCallback = Runnable { context?.info("wifi config rolled back: ${describeConfig(config)}") }
            if (isSaveOnly) {
                saveConfig(null, config, false, wifiModule.getConfiguredNetworks())
                return
            }
            connectConfig(null, config, false, wifiModule.getConfiguredNetworks())
            return
        }
        // Example: with 20000 ms left it prints 20 and waits 2000 ms; with 500 ms left it prints 0
        // and waits only 500 ms, so the expiry check lands on the deadline.
        val secondsLeft = (deadline - now) / 1000
        context?.info("Please send confirm before rollback($secondsLeft)")
        val delay = minOf(rollbackDeadline - now, ROLLBACK_WIFI_INTERVAL)
        // The re-posted task calls this method with the same arguments. It is kept in rollbackTask
        // so cancelRollback can cancel it.
        val task = FunctionTask(::maybeRollback, context, config, isSaveOnly)
        AppGlobals.mainScope.postDelayed(task, delay)
        rollbackTask = task
    }

    /**
     * With a context, registers one receiver for NETWORK_STATE_CHANGED_ACTION; without one,
     * unregisters it.
     */
    fun registerStateReceiver(context: RunContext?) {
        context?.let {
            // While a receiver is already registered, a new console call keeps it together with
            // the stateCallback bound to the earlier console.
            if (wifiStateReceiver == null) {
                pendingConfigs.clear()
                val console = it
                // Once the IM is back, the state changes seen meanwhile go to the console.
                stateCallback = Runnable {
                    for (entry in pendingConfigs) {
                        console.info(entry.message)
                    }
                    pendingConfigs.clear()
                }
                wifiStateReceiver = NetworkStateReceiver(this@WifiConfigCmdHandler)
                AppGlobals.appContext.registerReceiver(
                    wifiStateReceiver,
                    IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                )
            }
        } ?: run {
            // Rollback calls arrive here because they pass a null context, so state changes after
            // a rollback are not collected.
            wifiStateReceiver?.let {
                AppGlobals.appContext.unregisterReceiver(it)
            }
            wifiStateReceiver = null
        }
    }

}
