/*
 * Implements the "net-usage" shell command, which prints per-uid traffic totals or a time-bucketed
 * traffic history for one network type. handleCmd first builds a NetworkTemplate from "-dev", or
 * from the current link when "-dev" is absent. It then turns "-start" and "-end" into millisecond
 * bounds through parseTimeArg, lazily creates the shared NetworkStatsService proxy, and queries it
 * through NetworkStatsManagerModuleProxy. The result is formatted into a text table sent through
 * the LogSender. Uid labels come from uidToName for uids below 10000 and from getUidLabel, which
 * caches PackageManager lookups per command instance, for the rest.
 */
package app.console

import android.content.pm.PackageManager
import android.os.Build
import android.os.RemoteException
import android.os.SystemClock
import adb.ServiceProxy
import adb.NetworkStatsService
import adb.WifiManagerHolder
import app.media.TimeParser
import app.network2.NetworkHelper
import app.pkg2.AppUtils
import app.runtime.AppGlobals
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import app.util5.NullSafeComparator
import app.util6.ArrayUtils
import app.util6.ListUtils
import com.dorsazo.module.shell.CmdInfo
import ipc.BinderHolder
import ipc.NetworkStatsManagerModuleProxy
import androidx.collection.MutableIntObjectMap
import net.NetworkStatsHistory as NetworkStats
import net.NetworkStatsEntry
import net.NetworkFlags as NetworkStatsHistory
import net.NetworkTemplate
import net.NetworkTemplateBuilder
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import java.util.TreeSet

/**
 * Each instance keeps its own Calendar and uid-label cache, so the cached labels last as long as
 * the command object.
 */
class NetStatsCommand : BaseCommand(INFO, null) {
    companion object {
        /**
         * Command name, summary and help lines shown by the shell; the help text is the only
         * description of the accepted options.
         */
        @JvmField
        val INFO = CmdInfo(
            "net-usage",
            "Get network stats overview or history",
            arrayOf(
                "net-usage [history]",
                "history: Get network stats history by uid, empty will show overview",
                "-start: start time, default boot-time,",
                " '08:00' for today 8:00, ",
                " '2023/06/03_08:30' for 2023.6.3 8:30",
                " 'min' for oldest time, ",
                " 'max' for biggest time",
                "-end: end time, default max, same as start time",
                "-dev: device type, default current link type, others: eth, wifi, mobile, bluetooth, vpn, carrier",
                "-wifiKeys: filter with wifi network keys, see WifiInfo.getNetworkKey()",
                "-subIds: filter with sub id",
                "Eg:",
                "net-usage: Show overview for current network(Split by uid)",
                "net-usage -dev eth: Show overview for eth(Split by uid)",
                "net-usage -start min: Show overview for current network(All known time)",
                "net-usage history: Show history for current network(List by 1-2 hours gap)",
                "net-usage history -uid 10053: Show history for uid 10053",
                "net-usage history -start 05:00: Show history for current network since today 05:00",
            ),
        )

        /**
         * Link names that the automatic branch of handleCmd treats as mobile data when the link
         * type is neither ethernet nor wifi.
         */
        @JvmField
        val APN_NAMES: Array<String> = arrayOf("ctlte", "3gnet", "cmnet")

        /**
         * Fixed lookup from system uid numbers to short names; any uid not listed, including every
         * app uid, yields "unknown".
         */
        @JvmStatic
        fun uidToName(uid: Int): String = when (uid) {
            0 -> "root"
            1 -> "daemon"
            2 -> "bin"
            3 -> "sys"
            65534 -> "overflow"
            1000 -> "system"
            1001 -> "radio"
            1002 -> "bluetooth"
            1003 -> "graphics"
            1004 -> "input"
            1005 -> "audio"
            1006 -> "camera"
            1007 -> "log"
            1008 -> "compass"
            1009 -> "mount"
            1010 -> "wifi"
            1011 -> "adb"
            1012 -> "install"
            1013 -> "media"
            1014 -> "dhcp"
            1015 -> "sdcard_rw"
            1016 -> "vpn"
            1017 -> "keystore"
            1018 -> "usb"
            1019 -> "drm"
            1020 -> "mdnsr"
            1021 -> "gps"
            1022 -> "unused1"
            1023 -> "media_rw"
            1024 -> "mtp"
            1025 -> "unused2"
            1026 -> "drmrpc"
            1027 -> "nfc"
            1028 -> "sdcard_r"
            1029 -> "clat"
            1030 -> "loop_radio"
            1031 -> "media_drm"
            1032 -> "package_info"
            1033 -> "sdcard_pics"
            1034 -> "sdcard_av"
            1035 -> "sdcard_all"
            1036 -> "logd"
            1037 -> "shared_relro"
            1038 -> "dbus"
            1039 -> "tlsdate"
            1040 -> "media_ex"
            1041 -> "audioserver"
            1042 -> "metrics_coll"
            1043 -> "metricsd"
            1044 -> "webserv"
            1045 -> "debuggerd"
            1046 -> "media_codec"
            1047 -> "cameraserver"
            1048 -> "firewall"
            1049 -> "trunks"
            1050 -> "nvram"
            1051 -> "dns"
            1052 -> "dns_tether"
            1053 -> "webview_zygote"
            1054 -> "vehicle_network"
            1055 -> "media_audio"
            1056 -> "media_video"
            1057 -> "media_image"
            1058 -> "tombstoned"
            1059 -> "media_obb"
            1060 -> "ese"
            1061 -> "ota_update"
            1062 -> "automotive_evs"
            1063 -> "lowpan"
            1064 -> "hsm"
            1065 -> "reserved_disk"
            1066 -> "statsd"
            1067 -> "incidentd"
            1068 -> "secure_element"
            1069 -> "lmkd"
            1070 -> "llkd"
            1071 -> "iorapd"
            1072 -> "gpu_service"
            1073 -> "network_stack"
            1074 -> "gsid"
            1075 -> "fsverity_cert"
            1076 -> "credstore"
            1077 -> "external_storage"
            1078 -> "ext_data_rw"
            1079 -> "ext_obb_rw"
            1080 -> "context_hub"
            1081 -> "virtualization_service"
            1082 -> "artd"
            1083 -> "uwb"
            1084 -> "thread_network"
            1085 -> "diced"
            1086 -> "dmesgd"
            1087 -> "jc_weaver"
            1088 -> "jc_strongbox"
            1089 -> "jc_identitycred"
            1090 -> "sdk_sandbox"
            1091 -> "security_log_writer"
            1092 -> "prng_seeder"
            1093 -> "uprobestats"
            2000 -> "shell"
            2001 -> "cache"
            2002 -> "diag"
            3001 -> "net_bt_admin"
            3002 -> "net_bt"
            3003 -> "inet"
            3004 -> "net_raw"
            3005 -> "net_admin"
            3006 -> "net_bw_stats"
            3007 -> "net_bw_acct"
            3009 -> "readproc"
            3010 -> "wakelock"
            3011 -> "uhid"
            3012 -> "readtracefs"
            3013 -> "virtualmachine"
            9997 -> "everybody"
            9998 -> "misc"
            9999 -> "nobody"
            else -> "unknown"
        }
    }

    /**
     * Shared by every parseTimeArg call; each call resets it to the current time before parsing,
     * so start and end never see each other's values.
     */
    private val calendar: Calendar = Calendar.getInstance()
    /**
     * Holds only labels from successful package lookups; "unknown-uid" defaults and exception
     * messages are not stored, so those uids are queried again each time.
     */
    private val uidNameCache = MutableIntObjectMap<String>()

    /**
     * Returns "firstPackage(appLabel)" for the uid, e.g. a uid owning one package yields that
     * package name followed by its label in parentheses.
     */
    fun getUidLabel(pm: PackageManager, uid: Int): String {
        // A cache hit returns early and skips both PackageManager calls.
        uidNameCache.get(uid)?.run { return this }

        val defValue = "unknown-${uid}"
        try {
            // A shared uid can map to several packages; only the first one returned is used for
            // the label.
            val pkgs = pm.getPackagesForUid(uid)
            if (pkgs.isNullOrEmpty()) {
                return defValue
            }

            val ai = pm.getApplicationInfo(pkgs[0], 0)
            return "${pkgs[0]}(${pm.getApplicationLabel(ai)})".also {
                uidNameCache.put(uid, it)
            }
        } catch (ex: Exception) {
            // Any exception from either lookup becomes the label text (empty if it has no message)
            // and is not cached.
            return ex.message ?: ""
        }
    }

    /**
     * Takes four steps in order: pick the template, parse the time range, get the service proxy,
     * then print either history (positional "history") or the per-uid overview.
     */
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        // dev starts as the raw option and is rewritten in most branches into the display name
        // used in the report header, e.g. "wifi[ALL]".
        var dev = parser.getOption("-dev", "")?:""
        // Each branch yields a NetworkTemplate; the automatic branch can also report an error and
        // return before any stats are queried.
        val template = when (dev) {
            "eth" -> {
                // The sets start empty and nothing is added to them, so the template for the "eth"
                // option carries no subscriber ids or wifi keys.
                val subscriberIds = TreeSet<String?>(NullSafeComparator())
                val wifiNetworkKeys = TreeSet<String>()
                if (!NetworkTemplate.isKnownMatchRule(5)) {
                    throw IllegalArgumentException("Invalid match rule: " + "ETHERNET")
                }
                if (!wifiNetworkKeys.isEmpty()) {
                    throw IllegalArgumentException("Trying to build non wifi match rule: 5 with wifi network keys")
                }
                NetworkTemplate(5, subscriberIds.toTypedArray(), wifiNetworkKeys.toTypedArray(), -1, -1, -1, -1, -1)
            }
            "wifi" -> {
                // "-wifiKeys" takes a comma-separated list; "a,b" becomes the keys ["a","b"], and
                // if the option is absent the key set is empty and the header shows "wifi[ALL]".
                var wifiKeys = parser.getOption("-wifiKeys", null)
                val keys: List<String>
                if (wifiKeys == null) {
                    dev = "wifi[ALL]"
                    keys = emptyList()
                } else {
                    dev = "wifi[$wifiKeys]"
                    keys = wifiKeys.split(",")
                }
                // Builder 4 is given the parsed keys as a set, so duplicate keys collapse.
                NetworkTemplateBuilder(4).apply {
                    addKeys(ListUtils.toSet(keys))
                }.build()
            }
            "mobile" -> {
                // "-subIds" is comma-separated like "-wifiKeys"; if it is absent an empty id set
                // is passed, and the header shows "mobile[ALL]".
                var subIds = parser.getOption("-subIds", null)
                val ids: List<String>
                if (subIds == null) {
                    dev = "mobile[ALL]"
                    ids = emptyList()
                } else {
                    dev = "mobile[$subIds]"
                    ids = subIds.split(",")
                }
                val subscriberIds = TreeSet<String?>(NullSafeComparator())
                val wifiNetworkKeys = TreeSet<String>()
                if (!NetworkTemplate.isKnownMatchRule(1)) {
                    throw IllegalArgumentException("Invalid match rule: " + NetworkTemplate.getMatchRuleName(1))
                }
                // The ids replace the sorted subscriber set, whose null-safe comparator orders
                // entries and removes duplicates before they go into the template.
                val idSet = ListUtils.toSet(ids)
                subscriberIds.clear()
                subscriberIds.addAll(idSet)
                if (!wifiNetworkKeys.isEmpty()) {
                    throw IllegalArgumentException("Trying to build non wifi match rule: 1 with wifi network keys")
                }
                NetworkTemplate(1, subscriberIds.toTypedArray(), wifiNetworkKeys.toTypedArray(), -1, -1, -1, -1, -1)
            }
            "bluetooth" -> {
                // Built the same way as the "eth" template but with rule 8, so it also has empty
                // subscriber and key arrays.
                val subscriberIds = TreeSet<String?>(NullSafeComparator())
                val wifiNetworkKeys = TreeSet<String>()
                if (!NetworkTemplate.isKnownMatchRule(8)) {
                    throw IllegalArgumentException("Invalid match rule: " + NetworkTemplate.getMatchRuleName(8))
                }
                if (!wifiNetworkKeys.isEmpty()) {
                    throw IllegalArgumentException("Trying to build non wifi match rule: 8 with wifi network keys")
                }
                NetworkTemplate(8, subscriberIds.toTypedArray(), wifiNetworkKeys.toTypedArray(), -1, -1, -1, -1, -1)
            }
            "vpn" -> {
                // Same construction as the bluetooth branch, using rule 9.
                val subscriberIds = TreeSet<String?>(NullSafeComparator())
                val wifiNetworkKeys = TreeSet<String>()
                if (!NetworkTemplate.isKnownMatchRule(9)) {
                    throw IllegalArgumentException("Invalid match rule: " + NetworkTemplate.getMatchRuleName(9))
                }
                if (!wifiNetworkKeys.isEmpty()) {
                    throw IllegalArgumentException("Trying to build non wifi match rule: 9 with wifi network keys")
                }
                NetworkTemplate(9, subscriberIds.toTypedArray(), wifiNetworkKeys.toTypedArray(), -1, -1, -1, -1, -1)
            }
            "carrier" -> {
                // Same construction as the bluetooth branch, using rule 10.
                val subscriberIds = TreeSet<String?>(NullSafeComparator())
                val wifiNetworkKeys = TreeSet<String>()
                if (!NetworkTemplate.isKnownMatchRule(10)) {
                    throw IllegalArgumentException("Invalid match rule: " + NetworkTemplate.getMatchRuleName(10))
                }
                if (!wifiNetworkKeys.isEmpty()) {
                    throw IllegalArgumentException("Trying to build non wifi match rule: 10 with wifi network keys")
                }
                NetworkTemplate(10, subscriberIds.toTypedArray(), wifiNetworkKeys.toTypedArray(), -1, -1, -1, -1, -1)
            }
            else -> {
                // Without a recognized "-dev", the template follows the current link: its
                // networkType is tested first, and then its name against APN_NAMES.
                val myLinkInfo = NetworkHelper.getLinkInfo(AppGlobals.getAppContext())
                val netType = myLinkInfo.networkType
                // This path builds the same ethernet template as the "eth" branch and sets the
                // header to "eth".
                if (netType == "ethernet") {
                    dev = "eth"
                    val subscriberIds = TreeSet<String?>(NullSafeComparator())
                    val wifiNetworkKeys = TreeSet<String>()
                    if (!NetworkTemplate.isKnownMatchRule(5)) {
                        throw IllegalArgumentException("Invalid match rule: " + "ETHERNET")
                    }
                    if (!wifiNetworkKeys.isEmpty()) {
                        throw IllegalArgumentException("Trying to build non wifi match rule: 5 with wifi network keys")
                    }
                    NetworkTemplate(5, subscriberIds.toTypedArray(), wifiNetworkKeys.toTypedArray(), -1, -1, -1, -1, -1)
                } else if (netType == "wifi") {
                    // Unlike the explicit "wifi" option, a missing "-wifiKeys" here narrows the
                    // query to the connected network instead of all wifi.
                    var wifiKeys = parser.getOption("-wifiKeys", null)
                    val keys: List<String>
                    if (wifiKeys == null) {
                        // The SSID of the current connection becomes the single key; with no
                        // connection info the command stops with an error.
                        val conn = WifiManagerHolder.getInstance().connectionInfo
                        if (conn == null) {
                            context.error("Can't read wifiInfo")
                            return
                        }
                        // From SDK 33 the SSID comes from ssidString; older releases use wifiSsid,
                        // with "<unknown ssid>" as the fallback when it is null.
                        val ssid = if (Build.VERSION.SDK_INT >= 33) {
                            conn.ssidString
                        } else {
                            conn.wifiSsid?.toString()?: "<unknown ssid>"
                        }
                        dev = "wifi[$ssid]"
                        keys = listOf(ssid)
                    } else {
                        dev = "wifi[$wifiKeys]"
                        keys = wifiKeys.split(",")
                    }
                    NetworkTemplateBuilder(4).apply {
                        addKeys(ListUtils.toSet(keys))
                        // The builder's subscriberIds field is cast to a mutable TreeSet and
                        // replaced with one null entry, which the null-safe comparator allows.
                        @Suppress("UNCHECKED_CAST")
                        val ids = subscriberIds as TreeSet<String?>
                        ids.clear()
                        ids.addAll(Collections.singleton<String?>(null))
                    }.build()
                } else if (ArrayUtils.contains(APN_NAMES, myLinkInfo.name)) {
                    var subIds = parser.getOption("-subIds", null)
                    val ids: List<String>
                    if (subIds == null) {
                        dev = "mobile[ALL]"
                        ids = emptyList()
                    } else {
                        dev = "mobile[$subIds]"
                        ids = subIds.split(",")
                    }
                    NetworkTemplateBuilder(1).apply {
                        addKeys(ListUtils.toSet(ids))
                    }.build()
                } else {
                    // Any other link is reported with its link info, and nothing is queried.
                    context.error("Unknown network: $myLinkInfo")
                    return
                }
            }
        }

        // Estimated wall-clock boot time. elapsedRealtime includes deep sleep, so this estimate
        // stays close to the real boot.
        val defStart = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        // "-start" defaults to boot time, and "-end" defaults to Long.MAX_VALUE; both accept
        // "min", "max", "boot" or a clock value.
        val start = parseTimeArg(parser, "-start", defStart, defStart)
        val end = parseTimeArg(parser, "-end", defStart, Long.MAX_VALUE)
        // The header hint is picked by comparing the parsed bounds with those defaults; "-start
        // min" without "-end" gives "all time", and neither option gives "since boot".
        val timeHint = if (start == Long.MIN_VALUE && end == Long.MAX_VALUE) {
            "all time"
        } else if (start == defStart && end == Long.MAX_VALUE) {
            "since boot (${TimeParser.formatTime(SystemClock.uptimeMillis())})"
        } else if (start == defStart) {
            "boot ~ ${NetworkHelper.formatTime(end)}"
        } else if (end == Long.MAX_VALUE) {
            "since ${NetworkHelper.formatTime(start)}"
        } else {
            "${NetworkHelper.formatTime(start)} ~ ${NetworkHelper.formatTime(end)}"
        }

        // Double-checked creation of the shared service proxy: the second null test inside the
        // class lock makes sure only one thread creates the instance.
        var netSrv: ServiceProxy? = NetworkStatsService.instance
        if (netSrv == null) {
            synchronized(NetworkStatsService::class.java) {
                if (NetworkStatsService.instance == null) {
                    NetworkStatsService.instance = NetworkStatsService("network-stats", true)
                }
            }
            netSrv = NetworkStatsService.instance
        }

        val pm = AppGlobals.getAppContext().packageManager

        // History mode, e.g. "net-usage history -uid 10053"; "-tag" defaults to 0 and "-set" to
        // -1.
        if (parser.positional.isNotEmpty() && parser.positional[0] == "history") {
            val uid = parser.getIntOption("-uid", -1)
            val tag = parser.getIntOption("-tag", 0)
            val state = parser.getIntOption("-set", -1)
            var histoy: NetworkStatsHistory? = null
            // uid -1 means no "-uid" was given, so history is queried for the whole template.
            if (uid == -1) {
                val srv = netSrv!!
                // Queries run only when ServiceProxy reports version 91 or later and a binder is
                // present; otherwise histoy stays null and the error below is printed.
                if (ServiceProxy.isVersionAtLeast(91)) {
                    val binder = srv.binder as BinderHolder?
                    if (binder != null) {
                        histoy = try {
                            (binder as NetworkStatsManagerModuleProxy).queryHistory(template, start, end)
                        } catch (e: RemoteException) {
                            null
                        }
                    }
                }
            } else {
                // With a uid, the query also passes the "-set" state and "-tag" values.
                val srv = netSrv!!
                if (ServiceProxy.isVersionAtLeast(91)) {
                    val binder = srv.binder as BinderHolder?
                    if (binder != null) {
                        histoy = try {
                            (binder as NetworkStatsManagerModuleProxy).queryHistoryByUid(template, uid, state, tag, start, end)
                        } catch (e: RemoteException) {
                            null
                        }
                    }
                }
            }

            // One error covers a low service version, a missing binder and a RemoteException.
            if (histoy == null) {
                context.error("Can't get network stats history!")
                return
            }

            val sb = StringBuilder()
            sb.append("Network stats history for ").append(dev)
            if (uid != -1) {
                var label: String
                // Uids below 10000 get the fixed system name, and all others get the package
                // label, e.g. uid 1000 shows "SYS system".
                label = if (uid < 10000) {
                    "SYS " + uidToName(uid)
                } else {
                    "app " + getUidLabel(pm, uid)
                }
                sb.append(" uid[").append(uid).append(" ").append(label).append("] ")
            }
            // The earliest bucket time is used only in "all time" mode, to show where the recorded
            // data actually begins.
            val minItem = histoy.buckets().minByOrNull { it.time }

            // timeHint
            sb.append(" ").append(timeHint)
            val extraInfo = if (start == Long.MIN_VALUE && end == Long.MAX_VALUE && minItem != null) {
                " since " + NetworkHelper.formatTime(minItem.time)
            } else {
                ""
            }
            sb.append(extraInfo).append('\n')

            sb.append(String.format(Locale.CHINA, "%19s|%10s,%10s,%10s\n", "date-time", "total", "rx", "tx"))

            // The TOTAL row is the sum over all buckets and is printed before the per-bucket rows.
            var rxBytes = 0L
            var txBytes = 0L
            histoy.buckets().forEach {
                rxBytes += it.rxBytes
                txBytes += it.txBytes
            }
            sb.append(String.format(Locale.CHINA, "%19s|%10s,%10s,%10s\n", "TOTAL", AppUtils.formatSize(rxBytes + txBytes), AppUtils.formatSize(rxBytes), AppUtils.formatSize(txBytes)))

            // The boot marker is printed once, just before the first bucket whose time is earlier
            // than the estimated boot time.
            var foundBootTime = false
            for (item in ListUtils.copyList(histoy.buckets())) {
                if (!foundBootTime && defStart > item.time) {
                    sb.append("---- boot time (").append(NetworkHelper.formatTime(defStart)).append(") ----\n")
                    foundBootTime = true
                }

                sb.append(
                    String.format(
                        Locale.CHINA,
                        "%s|%10s,%10s,%10s\n",
                        NetworkHelper.formatTime(item.time),
                        AppUtils.formatSize(item.rxBytes + item.txBytes),
                        AppUtils.formatSize(item.rxBytes),
                        AppUtils.formatSize(item.txBytes),
                    )
                )
            }

            context.info(sb.toString())
        } else {
            // Overview mode: the "--dev" flag selects queryDeviceSummary, and without it
            // queryDeviceHistory is used; both go through the same version and binder checks as
            // history mode.
            var result: NetworkStats? = null
            val srv = netSrv!!
            if (ServiceProxy.isVersionAtLeast(91)) {
                val binder = srv.binder as BinderHolder?
                if (binder != null) {
                    result = try {
                        if (parser.flags.contains("--dev")) {
                            (binder as NetworkStatsManagerModuleProxy).queryDeviceSummary(template, start, end)
                        } else {
                            (binder as NetworkStatsManagerModuleProxy).queryDeviceHistory(template, start, end)
                        }
                    } catch (e: RemoteException) {
                        null
                    }
                }
            }

            if (result == null) {
                context.error("Can't get network stats!")
                return
            }

            // Entries are merged by uid, e.g. two entries for uid 10053 with rx 100 and 200 become
            // one row with rx 300.
            val uid2entry = MutableIntObjectMap<NetworkStatsEntry>()
            val size = result.size
            for (i in 0 until size) {
                val item = result.getEntry(i, null)
                // set is cleared to -1 on every entry, so the merged rows no longer keep the
                // per-set split.
                item.set = -1
                val v = uid2entry.get(item.uid)
                // The first entry of each uid is stored and becomes the accumulator, so later
                // entries add their bytes and packets into that object.
                if (v == null) {
                    uid2entry.put(item.uid, item)
                } else {
                    v.rxBytes += item.rxBytes
                    v.txBytes += item.txBytes
                    v.rxPackets += item.rxPackets
                    v.txPackets += item.txPackets
                }
            }

            // Collect the values of all entries of the map
            val list = ArrayList<NetworkStatsEntry>()
            uid2entry.forEachValue { list.add(it) }

            // Rows are sorted by descending uid, so app uids (10000 and up) come before system
            // uids.
            if (list.size > 1) {
                list.sortWith(compareByDescending { it.uid })
            }

            val sb = StringBuilder()
            sb.append("Network stats overview for ").append(dev)
            sb.append(" ").append(timeHint).append('\n')
            sb.append(String.format(Locale.CHINA, "%5s|%10s,%10s,%10s| %s\n", "uid", "total", "rx", "tx", "name"))

            // The TOTAL row sums the merged rows, so it equals the sum of every entry returned by
            // the service.
            var rxBytes = 0L
            var txBytes = 0L
            for (entry in list) {
                rxBytes += entry.rxBytes
                txBytes += entry.txBytes
            }
            sb.append(String.format(Locale.CHINA, "%5s|%10s,%10s,%10s| %s\n", "TOTAL", AppUtils.formatSize(rxBytes + txBytes), AppUtils.formatSize(rxBytes), AppUtils.formatSize(txBytes), "all network usage"))

            for (entry in list) {
                // The labels follow the same 10000 split as history mode; app labels are fetched
                // through the cache.
                val label: String = if (entry.uid < 10000) {
                    "SYS " + uidToName(entry.uid)
                } else {
                    "app " + getUidLabel(pm, entry.uid)
                }

                sb.append(
                    String.format(
                        Locale.CHINA,
                        "%5d|%10s,%10s,%10s| %s",
                        entry.uid ,
                        AppUtils.formatSize(entry.rxBytes + entry.txBytes),
                        AppUtils.formatSize(entry.rxBytes),
                        AppUtils.formatSize(entry.txBytes),
                        label
                    )
                )
                sb.append('\n')
            }
            context.info(sb.toString())
        }
    }

    /**
     * Returns def when the option is absent or cannot be parsed; "min", "max" and "boot" map to
     * Long.MIN_VALUE, Long.MAX_VALUE and defStart.
     */
    fun parseTimeArg(args: ArgParser, key: String, defStart: Long, def: Long): Long {
        val timeArg = args.getOption(key, null)?: return def
        when (timeArg) {
            "min" -> return Long.MIN_VALUE
            "max" -> return Long.MAX_VALUE
            "boot" -> return defStart
        }

        // Only values containing ':' are parsed as times; any other text, such as "abc", falls
        // through to def.
        if (timeArg.contains(":")) {
            val nowMillis = System.currentTimeMillis()
            val cal = calendar
            // Parsing starts from the current time, so a time-only value like "08:00" resolves to
            // that time today.
            cal.timeInMillis = nowMillis

            // '_' separates a date part from a time part; a single part is treated as a time of
            // day.
            val parsed = timeArg.split("_")
            if (parsed.size == 1) {
                if (TimeParser.matchSingle(0, parsed[0].trim(), cal)) {
                    return cal.timeInMillis
                }
            } else if (parsed.size == 2 && TimeParser.matchRange(parsed[0].trim(), cal) && TimeParser.matchSingle(0, parsed[1].trim(), cal)) {
                return cal.timeInMillis
            }
        }
        // Reached when the value has no ':', when a match fails, or when the value has more than
        // one '_'.
        return def
    }
}
