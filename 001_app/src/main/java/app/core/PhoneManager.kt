/*
 * Tracks the mobile data link on devices listed as 4G models or flagged by a system property, and
 * keeps a persisted history of connection states. init registers a console command and starts an
 * asynchronous load of the stored history. didInit merges that history, marks the module inited,
 * subscribes to network changes and records the current state. Each updateNetworkState call builds
 * a text description, skips exact repeats, arms or cancels a ten-minute reset timer, then appends
 * the state and rewrites the stored list. reset4GNetwork turns mobile data off and re-enables it
 * five seconds later.
 */
package app.core

import android.content.Context
import android.os.Build
import android.os.RemoteException
import android.os.SystemProperties
import android.telephony.CellSignalStrengthCdma
import android.telephony.CellSignalStrengthGsm
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthNr
import android.telephony.CellSignalStrengthTdscdma
import android.telephony.CellSignalStrengthWcdma
import android.telephony.SignalStrength
import adb.PhoneSubscriptionModule
import adb.PhoneTelephonyModule
import adb.ServiceProxy
import app.binding.BoundFunction
import app.binding.ParcelDecoder
import app.bridge.CallbackBridge
import app.util4.Helpers
import app.console.CommandRegistry
import app.job.FunctionTask
import app.console.NetStatsCommand as NetworkManager
import app.pkg2.Broadcaster as NetworkState
import app.network2.NetworkHelper
import app.recovery.MethodRef
import app.runtime.AppGlobals
import app.runtime.BaseModule
import dorsazo.client.KeyValueStore
import ipc.PhoneTelephonyInterface
import ipc.PhoneTelephonyProxy

class PhoneManager : BaseModule() {
    /**
     * Last recorded state, which updateNetworkState compares against to skip repeats. It is null
     * until the first record, and also after loading when the stored history ended in a
     * disconnected state.
     */
    private var lastState: ConnectionRecord? = null
    private val context: Context
    /**
     * The pending reset4GNetwork run while the link is down. At most one is kept, and each new one
     * cancels the previous.
     */
    private var disconnectTask: FunctionTask? = null
    private val networkState: NetworkState
    private val statsCollector: ServiceStateListener
    private val phoneListener: NetworkEventHandler
    val historyStore: KeyValueStore
    /**
     * In-memory history, oldest first. After each update it holds between 40 and 49 entries and is
     * written whole to historyStore.
     */
    private val history: MutableList<ConnectionRecord?>
    override fun init() {
        // Below API 26 the method returns without marking the module inited or registering
        // anything.
        if (Build.VERSION.SDK_INT < 26) {
            val v =
                "early version android(${Build.VERSION.SDK_INT}), skip phone manager"
            if (ParcelDecoder.isLogEnabled()) {
                ParcelDecoder.onLogWarning("PhoneManager", null, v, null)
            }
            return
        }
        val supportMobileNet =
            SystemProperties.get("persist.sys.support.mobile_network")
        // Only models in FOUR_G_MODELS, or devices whose persist.sys.support.mobile_network
        // property equals "true", are tracked. Any other property value, including an empty one,
        // skips setup.
        if (Build.MODEL in FOUR_G_MODELS || supportMobileNet == "true") {
            CommandRegistry.instance.command("earl")
                .setHandler(PhoneCmd(PhoneCmd.INFO, AppGlobals.getMainScope()))
            // The stored history loads asynchronously and didInit receives either the list or an
            // error. Listener registration and the first update therefore wait for the load to
            // finish.
            historyStore.load(
                "phone_history", historyStore.codecFor(
                    ParcelDecoder.listSerializer(ConnectionRecord.serializer())
                ),
                BoundFunction(
                    CallbackBridge(
                        2, this, PhoneManager::class.java, "didInit",
                        "didInit(Ljava/util/List;Ljava/lang/Throwable;)V", 0, 12
                    ), null, null, 1
                )
            )
        } else {
            if (ParcelDecoder.isLogEnabled()) {
                ParcelDecoder.onLogWarning(
                    "PhoneManager",
                    null,
                    "Non 4G device, skip phone manager",
                    null
                )
            }
        }
    }

    fun updateNetworkState() {
        // info takes one of four forms: "Network disconnected.", "Switch to network: " plus link
        // info for a non-APN network, a failure text when no subscription is available, or a
        // slash-joined subscriber summary for a mobile APN.
        val active = networkState.isConnected()
        var info: String
        if (active) {
            info = if (networkState.networkName() in NetworkManager.APN_NAMES) {
                val subscriptions =
                    PhoneSubscriptionModule.getInstance().subscriptions
                if (subscriptions != null && !subscriptions.isEmpty()) {
                    if (Build.VERSION.SDK_INT >= 22) {
                        // Only the first subscription is reported, even when several are active.
                        val phoneSubscriberInfo = subscriptions[0]
                        val phoneModule = PhoneTelephonyModule.getInstance()
                        val phoneNumber = phoneModule.getPhoneNumber()
                        val subscriptionId = phoneSubscriberInfo.subscriptionId
                        val signalStrength: SignalStrength?
                        if (ServiceProxy.isVersionAtLeast(138)) {
                            val binder = phoneModule.binder as PhoneTelephonyInterface?
                            signalStrength = if (binder != null) {
                                try {
                                    (binder as PhoneTelephonyProxy).getSignalStrength(subscriptionId)
                                } catch (e: RemoteException) {
                                    null
                                }
                            } else {
                                null
                            }
                        } else {
                            signalStrength = null
                        }
                        var signalDesc: String
                        signalDesc =
                            if (Build.VERSION.SDK_INT < 29 || signalStrength == null) {
                                "unknown_signal"
                            } else {
                                val signals =
                                    signalStrength.cellSignalStrengths
                                // Only the first cell signal is described, as the technology
                                // prefix, the level and that technology's readings, each passed
                                // through valueOrUnknown. For example, an LTE cell with level 3,
                                // rssi -70, rsrp -100, rsrq -10 and no rssnr reading gives
                                // "lte_3_-70_-100_-10_x".
                                val signal = signals.firstOrNull()
                                if (signal == null) {
                                    "empty signal list"
                                } else if (signal is CellSignalStrengthGsm) {
                                    if (Build.VERSION.SDK_INT >= 30) {
                                        val gsm = signal as CellSignalStrengthGsm
                                        "gsm_" + gsm.level + "_" + valueOrUnknown(gsm.rssi)
                                    } else {
                                        val level = signal.getLevel()
                                        "gsm_" + level
                                    }
                                } else if (signal is CellSignalStrengthCdma) {
                                    val cdma = signal as CellSignalStrengthCdma
                                    "cdma_" + cdma.level + "_" + valueOrUnknown(
                                        cdma.cdmaDbm
                                    )
                                } else if (signal is CellSignalStrengthWcdma) {
                                    if (Build.VERSION.SDK_INT >= 30) {
                                        val wcdma = signal as CellSignalStrengthWcdma
                                        "wcdma_" + wcdma.level + "_" + valueOrUnknown(
                                            wcdma.ecNo
                                        ) + "_" +
                                                valueOrUnknown(wcdma.dbm)
                                    } else {
                                        val level = signal.getLevel()
                                        "wcdma_$level"
                                    }
                                } else if (signal is CellSignalStrengthLte) {
                                    if (Build.VERSION.SDK_INT >= 29) {
                                        val lte = signal as CellSignalStrengthLte
                                        "lte_" + lte.level + "_" + valueOrUnknown(
                                            lte.rssi
                                        ) +
                                                "_" + valueOrUnknown(
                                            lte.rsrp
                                        ) + "_" +
                                                valueOrUnknown(lte.rsrq) + "_" + valueOrUnknown(lte.rssnr)
                                    } else {
                                        val level = signal.getLevel()
                                        "lte_$level"
                                    }
                                } else if (Build.VERSION.SDK_INT >= 29 && signal is CellSignalStrengthTdscdma) {
                                    if (Build.VERSION.SDK_INT >= 29) {
                                        val tdscdma = signal as CellSignalStrengthTdscdma
                                        "tdscdma_" + tdscdma.level + "_" + valueOrUnknown(
                                            tdscdma.rscp
                                        )
                                    } else {
                                        val level = signal.getLevel()
                                        "tdscdma_" + level
                                    }
                                } else if (Build.VERSION.SDK_INT >= 29 && signal is CellSignalStrengthNr) {
                                    if (Build.VERSION.SDK_INT >= 29) {
                                        val nr = signal as CellSignalStrengthNr
                                        "nr_" + nr.level + "_" + valueOrUnknown(
                                            nr.csiRsrp
                                        ) +
                                                "_" + valueOrUnknown(
                                            nr.csiRsrq
                                        ) + "_" +
                                                valueOrUnknown(nr.ssRsrp) + "_" + valueOrUnknown(
                                            nr.ssRsrq
                                        ) +
                                                "_" + valueOrUnknown(nr.ssSinr)
                                    } else {
                                        val level = signal.getLevel()
                                        "nr_" + level
                                    }
                                } else {
                                    val level = signal.getLevel()
                                    "unknown_$level"
                                }
                            }
                        val joiner = StringBuilder()
                        // The summary joins phone number, display name, mcc, country ISO, ICC id
                        // and signal text with slashes. A null phone number is appended as "null".
                        joiner.append(phoneNumber).append("/").append(phoneSubscriberInfo.displayName)
                            .append("/").append(phoneSubscriberInfo.mcc).append("/")
                            .append(phoneSubscriberInfo.countryIso).append("/")
                            .append(phoneSubscriberInfo.iccId).append("/").append(signalDesc)
                        joiner.toString()
                    } else {
                        "Can't get active subscription info!"
                    }
                } else {
                    "Can't get active subscription info!"
                }
            } else {
                "Switch to network: " + NetworkHelper.getLinkInfo(context)
            }
        } else {
            info = "Network disconnected."
        }
        // A state is skipped only when both the connected flag and the full text match. A change
        // in any signal reading therefore counts as a new state and is stored.
        if (lastState != null && lastState!!.connected == active && lastState!!.info == info) {
            return
        }
        var enable = "networkChanged: $active, $info"
        if (ParcelDecoder.isLogEnabled()) {
            ParcelDecoder.onLogWarning("PhoneManager", null, enable, null)
        }
        enable = "setupDisconnectChecker: " + !active
        if (ParcelDecoder.isLogEnabled()) {
            ParcelDecoder.onLogWarning("PhoneManager", null, enable, null)
        }
        // A newly recorded disconnected state cancels any pending reset and arms a new one 600000
        // ms (10 minutes) later. A connected state cancels the pending reset and clears the field.
        if (!active) {
            if (disconnectTask != null) {
                disconnectTask!!.cancel()
            }
            val task = FunctionTask(
                MethodRef(0, this, PhoneManager::class.java, "reset4GNetwork", "reset4GNetwork()V", 0, 12)
            )
            AppGlobals.getMainScope().submitDelayed(task, 600000L)
            disconnectTask = task
        } else {
            if (disconnectTask != null) {
                disconnectTask!!.cancel()
                disconnectTask = null
            }
        }
        lastState = ConnectionRecord(System.currentTimeMillis(), active, info)
        // Nulls are dropped when the list is written, and each recorded change replaces the whole
        // stored list.
        history.add(lastState)
        // trim the history back to 40 entries once it reaches 50
        if (history.size >= 50) {
            while (history.size > 40) {
                history.removeAt(0)
            }
        }
        historyStore.put(
            "phone_history", historyStore.codecFor(
                ParcelDecoder.listSerializer(ConnectionRecord.serializer())
            ), history.filterNotNull()
        )
    }

    /**
     * The stored history, loaded on the store's loop (CallbackBridge kind 12): kept in front of
     * what comes next, then the module is inited and the current state recorded.
     */
    fun didInit(list: List<ConnectionRecord?>?, error: Throwable?) {
        error?.printStackTrace()
        if (list != null) {
            // Stored entries are placed in front of any recorded before the load finished, then
            // the oldest are dropped until 40 remain.
            history.addAll(0, list)
            while (history.size > 40) {
                history.removeAt(0)
            }
            // lastState is restored only when the newest stored entry was connected. A stored
            // disconnect therefore never suppresses the first update, and the reset timer is armed
            // again after a restart if the link is still down.
            lastState = history.lastOrNull()?.takeIf { it.connected == true }
        }
        // This runs even when the load failed and list is null, so an error only costs the stored
        // history and the module still starts tracking.
        markInited()
        // Each network change records the new state.
        networkState.addListener(phoneListener)
        updateNetworkState()
    }

    /**
     * The 4G link stayed down for 10 minutes (MethodRef case 12): the radio is switched off and,
     * 5 s later, on again so the modem registers anew.
     */
    fun reset4GNetwork() {
        // The field is cleared first because this run is the pending task itself, so a later
        // connection finds nothing to cancel.
        disconnectTask = null
        if (ParcelDecoder.isLogEnabled()) {
            ParcelDecoder.onLogWarning("PhoneManager", null, "reset4GNetwork: radio off/on", null)
        }
        val module = PhoneTelephonyModule.getInstance()
        module.setDataEnabled(false)
        // Data is re-enabled 5000 ms later through postDelayed on the main scope. This second task
        // is not kept, so a reconnect does not cancel it.
        AppGlobals.getMainScope().postDelayed(FunctionTask { module.setDataEnabled(true) }, 5000L)
    }

    /** The recorded connection states, oldest first. */
    fun getHistory(): List<ConnectionRecord> = history.filterNotNull()

    companion object {
        @JvmField
        val FACTORY = lazy { PhoneManager() }

        @JvmStatic
        fun getInstance(): PhoneManager = FACTORY.value
        private val FOUR_G_MODELS = arrayOf(
            "Dorsazo_T982"
        )

        // Int.MAX_VALUE marks an unavailable reading
        @JvmStatic
        fun valueOrUnknown(v: Int): Any {
            // For example, an rssnr of Int.MAX_VALUE prints as "x", while -5 stays the number -5.
            return if (v == Int.MAX_VALUE) "x" else v
        }
    }

    init {
        // The constructor only prepares fields and the listener object. Nothing is registered
        // until init and didInit run.
        context = AppGlobals.getAppContext()
        historyStore = KeyValueStore.instance
        history = ArrayList()
        networkState = NetworkState.getInstance()
        statsCollector = ServiceStateListener()
        phoneListener = NetworkEventHandler(this, 0)
    }
}
