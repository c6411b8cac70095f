/*
 * Routes one decoded callback to a handler chosen by `kind`, which is fixed when the dispatcher is
 * built. Each branch casts the receiver to the object that owns the relevant state or listeners,
 * then unpacks the two values carried by a PairState event. Kind 0 stores HDMI records. Kinds 1–3
 * pass ADB pairing events to registered callback entries. Kinds 5 and 6 ask each Ethernet
 * connection holder to recheck. Kinds 8–11 schedule a network check once per network listener.
 * Kinds 12 and 13 hand off package removal and package size results, and every other kind tries to
 * launch an app. Every branch returns null, so apply is called only for its side effects.
 */
package monitor

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageStats
import android.net.LinkAddress
import android.os.Build
import android.util.Log
import android.widget.Toast
import adb.AdbManager
import adb.EthernetModule
import adb.NetworkManagementService
import adb.PackageDataObserver
import adb.PackageSizeHandler
import app.binding.FunctionBinding
import app.binding.PairState
import app.binding.ParcelDecoder
import app.core.ConnectionHolder
import app.im.ImManager
import ashy.earl.common.util.SnapshotIterator as ListenerIterator
import app.media.KeySequenceHandler
import app.network.NetworkChangeWorkaround
import app.network.NetworkListener
import app.runtime.AppGlobals
import app.util.StringFormat
import app.console.IndexedTarget
import app.console.PairCmd
import ipc.AdbTarget
import ipc.PairDevice
import java.util.Arrays

/**
 * One instance serves exactly one callback shape, because `kind` never changes after construction;
 * sourceClass and lookupEvent are passed to FunctionBinding unchanged.
 */
class CallbackDispatcher(
    sourceClass: Class<*>,
    lookupEvent: String,
    val kind: Int
) : FunctionBinding(sourceClass, lookupEvent) {

    /**
     * The receiver must match the type that the selected branch casts to, and the event must be a
     * PairState, or the `as` casts throw ClassCastException; nullable casts on the pair values let
     * null values reach each branch's own checks.
     */
    override fun apply(receiver: Any?, event: ParcelDecoder): Any? {
        when (kind) {
            0 -> {
                val host = receiver as HdmiMonitor
                val pair = event as PairState
                // Null data is only logged as a warning; a non-null throwable is only logged at
                // verbose level, and in both cases nothing is stored.
                val data = pair.first as HdmiRecordQueue?
                val throwable = pair.second as Throwable?
                if (data == null) {
                    ParcelDecoder.logWarning("HdmiMonitor", null, "[HdmiMonitor][didRead() data is Null]", null)
                } else if (throwable != null) {
                    ParcelDecoder.logVerbose("HdmiMonitor", null, throwable.toString(), null)
                } else {
                    // The 10 most recent records are written to settings only when the host has a
                    // lastEvent key, but the backup below is refreshed either way.
                    if (host.lastEvent != null) {
                        ImManager.ENV_TOKENS
                        ParcelDecoder.settings().put(host.lastEvent!!, data.getRecentRecords(10))
                    }
                    val backup = host.hdmiRecordsBackup
                    // The backup is cleared before it is refilled, so it mirrors data.records as
                    // it is now instead of growing; a non-HdmiRecord element throws partway
                    // through and leaves the backup partly filled.
                    backup.records.clear()
                    val list = data.records
                    for (i in 0..<list.size) {
                        backup.addRecord(list[i] as HdmiRecord)
                    }
                }
                return null
            }

            1 -> {
                val adbManager = receiver as AdbManager
                val pair = event as PairState
                val device = pair.first as AdbTarget?
                val port = pair.second as Int?
                val portValue = port ?: 0
                // This is an identity comparison: events from any AdbTarget other than the
                // manager's own callback object are dropped without logging.
                if (device === adbManager.callback) {
                    val callbacks = adbManager.callbacks
                    val iterator = StringFormat.iterate(callbacks, callbacks)
                    while (iterator.hasNext()) {
                        val binding = iterator.next() as IndexedTarget
                        // Only entries with index 0 are pair commands; each one gets the port and
                        // has its done gate opened, which releases whatever waits on it, while
                        // entries with other indices are only logged.
                        if (binding.index == 0) {
                            val cmd = binding.target as PairCmd
                            cmd.result = portValue
                            cmd.done.open()
                            ParcelDecoder.logWarning("AdbHandler", null, "onPairing() called with: port = [$portValue]", null)
                        } else {
                            ParcelDecoder.logWarning("AdbHandler", null, "onPairing: ", null)
                        }
                    }
                }
                return null
            }

            2 -> {
                val adbManager = receiver as AdbManager
                val pair = event as PairState
                val device = pair.first as AdbTarget?
                val result = pair.second as PairDevice?
                if (device === adbManager.callback) {
                    val callbacks = adbManager.callbacks
                    val iterator = StringFormat.iterate(callbacks, callbacks)
                    while (iterator.hasNext()) {
                        val binding = iterator.next() as IndexedTarget
                        if (binding.index == 0) {
                            val cmd = binding.target as PairCmd
                            // finishPair receives the PairDevice exactly as decoded, which may be
                            // null when the event carried none.
                            cmd.finishPair(result)
                            ParcelDecoder.logWarning("AdbHandler", null, "onPairingResult() called with: device = [$result]", null)
                        } else {
                            ParcelDecoder.logWarning("AdbHandler", null, "onPairingResult() called with: device = [$result]", null)
                        }
                    }
                }
                return null
            }

            3 -> {
                val adbManager = receiver as AdbManager
                val pair = event as PairState
                val device = pair.first as AdbTarget?
                val devices = pair.second as List<*>?
                if (device === adbManager.callback) {
                    val callbacks = adbManager.callbacks
                    val iterator = StringFormat.iterate(callbacks, callbacks)
                    while (iterator.hasNext()) {
                        // Nothing changes here; one identical log line is written per registered
                        // entry, so three entries produce three lines.
                        iterator.next() as IndexedTarget
                        ParcelDecoder.logWarning("AdbHandler", null, "onPairedDevicesChanged() called with: devices = [$devices]", null)
                    }
                }
                return null
            }

            4 -> {
                val coreManager = receiver as EthernetModule
                val pair = event as PairState
                val iface = pair.first as String?
                val up = pair.second as Boolean?
                val holders = coreManager.listeners
                if (!holders.isEmpty()) {
                    val size = holders.size
                    for (i in 0..<size) {
                        holders[i] as ConnectionHolder
                    }
                }
                return null
            }

            5 -> {
                val coreManager = receiver as EthernetModule
                val pair = event as PairState
                val iface = pair.first as String?
                val up = (pair.second as Boolean?) ?: false
                val holders = coreManager.listeners
                if (!holders.isEmpty()) {
                    val size = holders.size
                    for (i in 0..<size) {
                        val holder = holders[i] as ConnectionHolder
                        // Example: iface "eth0" that is up gives the label "link-eth0-up"; a null
                        // iface gives "link-null-up", since string concatenation renders null as
                        // "null". Every holder receives the same label.
                        val label = "link-" + iface + "-" + (if (up) "up" else "down")
                        holder.connection.scheduleRecheck(label)
                    }
                }
                return null
            }

            6 -> {
                val coreManager = receiver as EthernetModule
                val pair = event as PairState
                val iface = pair.first as String?
                val enabled = (pair.second as Boolean?) ?: false
                val holders = coreManager.listeners
                if (!holders.isEmpty()) {
                    val size = holders.size
                    for (i in 0..<size) {
                        val holder = holders[i] as ConnectionHolder
                        // A null or false flag gives, for example, "enable-eth0-false".
                        val label = "enable-" + iface + "-" + enabled
                        holder.connection.scheduleRecheck(label)
                    }
                }
                return null
            }

            7 -> {
                val coreManager = receiver as EthernetModule
                val pair = event as PairState
                val iface = pair.first as String?
                val connectMode = pair.second as Int?
                val holders = coreManager.listeners
                if (!holders.isEmpty()) {
                    val size = holders.size
                    for (i in 0..<size) {
                        holders[i] as ConnectionHolder
                    }
                }
                return null
            }

            8 -> {
                val manager = receiver as NetworkManagementService
                val pair = event as PairState
                val iface = pair.first as String?
                val up = pair.second as Boolean?
                val upFlag = up ?: false
                val list = manager.observers
                // The iterator is built only when the observer list has items.
                if (!list.items.isEmpty()) {
                    val iterator = ListenerIterator(list)
                    // scheduleNetworkCheck runs once per listener, so three listeners schedule
                    // three checks. The debug message is built on every pass but written only when
                    // a logger exists.
                    while (iterator.hasNext()) {
                        iterator.next() as NetworkListener
                        val msg = "NetworkChangeWorkaround~ interfaceStatusChanged, iface:" + iface + ", up:" + upFlag
                        if (ParcelDecoder.hasLogger()) {
                            ParcelDecoder.logDebug("workaround", msg)
                        }
                        NetworkChangeWorkaround.scheduleNetworkCheck()
                    }
                }
                return null
            }

            9 -> {
                val manager = receiver as NetworkManagementService
                val pair = event as PairState
                val iface = pair.first as String?
                val up = pair.second as Boolean?
                val upFlag = up ?: false
                val list = manager.observers
                if (!list.items.isEmpty()) {
                    val iterator = ListenerIterator(list)
                    while (iterator.hasNext()) {
                        iterator.next() as NetworkListener
                        val msg = "NetworkChangeWorkaround~ interfaceLinkStateChanged, iface:" + iface + ", up:" + upFlag
                        if (ParcelDecoder.hasLogger()) {
                            ParcelDecoder.logDebug("workaround", msg)
                        }
                        NetworkChangeWorkaround.scheduleNetworkCheck()
                    }
                }
                return null
            }

            10 -> {
                val manager = receiver as NetworkManagementService
                val pair = event as PairState
                val iface = pair.first as String?
                val address = pair.second as LinkAddress?
                val list = manager.observers
                if (!list.items.isEmpty()) {
                    val iterator = ListenerIterator(list)
                    while (iterator.hasNext()) {
                        iterator.next() as NetworkListener
                        // A null address prints as "null" in the message.
                        val msg = "NetworkChangeWorkaround~ addressUpdated, iface:" + iface + ", address:" + address
                        if (ParcelDecoder.hasLogger()) {
                            ParcelDecoder.logDebug("workaround", msg)
                        }
                        NetworkChangeWorkaround.scheduleNetworkCheck()
                    }
                }
                return null
            }

            11 -> {
                val manager = receiver as NetworkManagementService
                val pair = event as PairState
                val iface = pair.first as String?
                val address = pair.second as LinkAddress?
                val list = manager.observers
                if (!list.items.isEmpty()) {
                    val iterator = ListenerIterator(list)
                    while (iterator.hasNext()) {
                        iterator.next() as NetworkListener
                        val msg = "NetworkChangeWorkaround~ addressRemoved, iface:" + iface + ", address:" + address
                        if (ParcelDecoder.hasLogger()) {
                            ParcelDecoder.logDebug("workaround", msg)
                        }
                        NetworkChangeWorkaround.scheduleNetworkCheck()
                    }
                }
                return null
            }

            12 -> {
                val observer = receiver as PackageDataObserver
                val pair = event as PairState
                val code = pair.first as String?
                val succeeded = pair.second as Boolean
                // onRemoveCompleted is called whatever the success flag says. A null second value
                // already throws at the non-null Boolean cast above.
                observer.onRemoveCompleted()
                return null
            }

            13 -> {
                val handler = receiver as PackageSizeHandler
                val pair = event as PairState
                val stats = pair.first as PackageStats?
                val succeeded = pair.second as Boolean
                // The non-null cast makes a null PackageStats throw here instead of reaching
                // handleStats; the success flag is not consulted.
                handler.handleStats(stats as PackageStats)
                return null
            }

            else -> {
                // keyPath is a comma-separated list of launch targets, tried in order until one
                // starts. A positive flags value is passed to Toast.makeText as a string resource
                // id when none of the targets starts.
                val handler = receiver as KeySequenceHandler
                val pair = event as PairState
                val keyPath = pair.first as String?
                val flags = pair.second as Int?
                val flagValue = flags ?: 0
                // While the handler is disabled, only two exact keyPath values get through, and
                // any other value returns null without launching. A null keyPath also returns here
                // because it never equals the string.
                if (!handler.enabled) {
                    val packageName = keyPath
                    if ("com.dorsazo.autodebug" == packageName) {
                        // allow autodebug
                    } else {
                        val settingsKey = "3part:com.android.settings/.Settings,com.dorsazo.settings,com.dorsazo.leansettings"
                        if (settingsKey != keyPath) {
                            return null
                        }
                    }
                }

                val application = AppGlobals.getAppContext()
                val packageManager = application.packageManager
                // Splitting "a/.B,c," yields ["a/.B", "c"] because trailing empty pieces are
                // dropped. The `!!` throws only when the handler is enabled and keyPath is null.
                val args = keyPath!!.split(",").dropLastWhile { it.isEmpty() }
                for (rawCmd in args.toTypedArray()) {
                    var targetPkg = rawCmd
                    // A target with this prefix is allowed only if a specific package is installed
                    // and Build.MODEL is in the fixed list. The result is cached in
                    // handler.pending, so the package lookup runs only while pending is null.
                    if (targetPkg.startsWith("3part:")) {
                        val cachedValue = handler.pending
                        val allow: Boolean
                        if (cachedValue != null) {
                            allow = cachedValue
                        } else {
                            val context = AppGlobals.getAppContext()
                            val installed = try {
                                context.packageManager.getPackageInfo("ashy.earl.valberen", 0)
                                true
                            } catch (e: PackageManager.NameNotFoundException) {
                                false
                            }
                            val whiteList = Arrays.asList(
                                "QUAD-CORE A133 b6",
                                "HD40M",
                                "ZC-40M",
                                "RT352F_CGJS",
                                "ZC-H352",
                                "AIOT-352SE",
                                "CS358S1",
                                "RT352F_SZCG",
                                "RT352F_HSL",
                                "HiDPTAndroid Hi3751V352"
                            )
                            allow = installed && whiteList.contains(Build.MODEL)
                            handler.pending = allow
                        }
                        if (!allow) {
                            continue
                        }
                        // Drops the six characters of the "3part:" prefix.
                        targetPkg = targetPkg.substring(6)
                    }

                    var intent: Intent? = null
                    // A target containing "/" is treated as a flattened component such as
                    // "pkg/.Main" and started with FLAG_ACTIVITY_NEW_TASK. Otherwise the package's
                    // launch intent is used, which is null when the package has none.
                    if (targetPkg.contains("/")) {
                        intent = Intent()
                        intent.component = ComponentName.unflattenFromString(targetPkg)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    } else {
                        intent = packageManager.getLaunchIntentForPackage(targetPkg)
                    }
                    Log.e("app", "openApp:" + keyPath + ", " + targetPkg + ":" + intent)
                    if (intent != null) {
                        // The first successful start ends the method; a thrown exception is
                        // printed and the next target is tried.
                        try {
                            application.startActivity(intent)
                            return null
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                // This point is reached only when no target started.
                if (flagValue > 0) {
                    Toast.makeText(AppGlobals.getAppContext(), flagValue, Toast.LENGTH_SHORT).show()
                    Log.e("app", "openApp " + keyPath + " failed")
                }
                return null
            }
        }
    }
}
