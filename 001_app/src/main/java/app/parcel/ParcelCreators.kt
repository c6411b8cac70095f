package app.parcel

import android.net.ProxyInfo
import android.net.wifi.SupplicantState
import android.os.Build
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import androidx.versionedparcelable.ParcelImpl
import ashy.earl.libtunnel.TunnelStatusInfo
import app.binding.ParcelDecoder
import app.errors.OverreadException
import app.parcel.ParcelHolder
import app.recovery.FileInfo
import app.tunnel.service.TunnelConfig
import com.dorsazo.module.shell.CmdInfo
import com.dorsazo.module.shell.ShellData
import com.dorsazo.player.client.data.AnimationInfo
import com.dorsazo.player.client.data.PlayInfo
import com.dorsazo.recovery.RecoveryRecord
import ipc.ApiCallingInfo
import ipc.LogEntry
import ipc.PairDevice
import ipc.ProcessInfo
import ipc.RemoteFileHandle
import ipc.ScreenshotInfo
import ipc.StringMapParcel
import net.ConnectionConfig
import net.IpAddressConfig
import net.IpAssignment
import net.NetworkFlags
import net.NetworkStatsHistory
import net.NetworkTemplate
import net.PhaseTwoType
import wifi.ChannelInfo
import wifi.CurrentWifiInfo
import wifi.SavedWifiConfig
import wifi.WifiSsid
import wifi.WifiSsidInfo
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.BitSet
import java.util.Locale

/**
 * 单一 [Parcelable.Creator] 类，通过构造参数区分 **30** 个类型。
 *
 * | kind | 类型 |
 * |------|------|
 * | 0    | `IndexedParcelable` |
 * | 1    | `com.dorsazo.module.shell.CmdInfo` |
 * | 2    | `com.dorsazo.module.shell.ShellData` |
 * | 3    | `com.dorsazo.open_bridge.CmdInfo` |
 * | 4    | `com.dorsazo.open_bridge.ShellData` |
 * | 5    | `AnimationInfo` |
 * | 6    | `ParcelHolder` |
 * | 7    | `PlayInfo` |
 * | 8    | `FileInfo` |
 * | 9    | `RecoveryRecord` |
 * | 10   | `ParcelImpl` |
 * | 11   | `TunnelConfig` |
 * | 12   | `TunnelStatusInfo` |
 * | 13   | `ApiCallingInfo` |
 * | 14   | `LogEntry` |
 * | 15   | `PairDevice` |
 * | 16   | `ProcessInfo` |
 * | 17   | `RemoteFileHandle` |
 * | 18   | `ScreenshotInfo` |
 * | 19   | `StringMapParcel` |
 * | 20   | `ConnectionConfig` |
 * | 21   | `NetworkStatsHistory` |
 * | 22   | `NetworkFlags` |
 * | 23   | `NetworkTemplate` |
 * | 24   | `IpAddressConfig` |
 * | 25   | `WifiSsidInfo` |
 * | 26   | `SavedWifiConfig` |
 * | 27   | `ChannelInfo` |
 * | 28   | `CurrentWifiInfo` |
 * | 29   | `WifiSsid` |
 */
@Suppress("UNCHECKED_CAST")
class ParcelCreators(
    val kind: Int,
) : Parcelable.Creator<Any> {

    /**
     * Decodes one object of the type selected by kind. Any kind outside 0 to 28, including 29,
     * falls through to WifiSsid. Each branch must consume exactly the bytes its type's writer
     * produced, or the next value in the parcel is read from the wrong position.
     */
    override fun createFromParcel(parcel: Parcel): Any = when (kind) {
        0 -> {
            // The constructor reads its own data first, then the index is taken from the int that
            // follows. Reversing these reads would shift every value.
            IndexedParcelable(parcel).apply {
                index = parcel.readInt()
            }
        }
        1 -> {
            // The returned value is the absolute parcel position where this object's fields end.
            val end = ParcelDecoder.readObjectHeader(parcel)
            var name = ""
            var command = ""
            var args = emptyArray<String>()
            // stdin defaults to true when field 4 is absent. The string fields default to empty
            // rather than null.
            var stdin = true
            // Fields may arrive in any order. A repeated field id overwrites the earlier value, so
            // the last one wins. A field that never arrives keeps its default.
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                // The low 16 bits carry the field id. The whole header is still passed to the read
                // helpers, which use it to size the field.
                val field = header and 0xffff
                val handled = when (field) {
                    1 -> {
                        // A null string from the parcel is stored as an empty string.
                        name = ParcelDecoder.readStringField(parcel, header) ?: ""
                        true
                    }
                    2 -> {
                        command = ParcelDecoder.readStringField(parcel, header) ?: ""
                        true
                    }
                    3 -> {
                        args = ParcelDecoder.readStringArrayField(parcel, header) ?: emptyArray()
                        true
                    }
                    4 -> {
                        stdin = ParcelDecoder.readBooleanField(parcel, header)
                        true
                    }
                    else -> false
                }
                // Unknown field ids are skipped rather than rejected, so payloads with extra
                // fields still decode.
                if (!handled) ParcelDecoder.skipField(parcel, header)
            }
            // The loop stops once the position reaches or passes end. Landing beyond end means a
            // field read overran the object, which is rejected here. An exact match is the only
            // accepted outcome.
            if (parcel.dataPosition() != end) throw OverreadException(end)
            CmdInfo(name, command, args, stdin)
        }
        2 -> {
            val end = ParcelDecoder.readObjectHeader(parcel)
            var fd: ParcelFileDescriptor? = null
            var tag = ""
            // offset stays at 0 when field 3 is absent.
            var offset = 0L
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                val field = header and 0xffff
                val handled = when (field) {
                    1 -> {
                        fd = ParcelDecoder.readParcelableField(parcel, header, ParcelFileDescriptor.CREATOR)
                        true
                    }
                    2 -> {
                        tag = ParcelDecoder.readStringField(parcel, header) ?: ""
                        true
                    }
                    3 -> {
                        offset = ParcelDecoder.readLongField(parcel, header)
                        true
                    }
                    else -> false
                }
                if (!handled) ParcelDecoder.skipField(parcel, header)
            }
            if (parcel.dataPosition() != end) throw OverreadException(end)
            // The descriptor is mandatory. If field 1 is absent, decoding fails with
            // IllegalStateException, and this happens only after the length check passes.
            val fdNode = fd ?: error("ParcelFileDescriptor cannot be null")
            ShellData(fdNode, tag, offset)
        }
        3 -> com.dorsazo.open_bridge.CmdInfo(parcel)
        4 -> com.dorsazo.open_bridge.ShellData(parcel)
        5 -> AnimationInfo(parcel)
        6 -> ParcelHolder(parcel)
        7 -> PlayInfo(parcel)
        8 -> FileInfo(parcel)
        9 -> {
            val end = ParcelDecoder.readObjectHeader(parcel)
            var id = 0L
            // md5 and uri become empty strings when absent or null. id and mtime default to 0.
            var md5 = ""
            var uri = ""
            var mtime = 0L
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                val field = header and 0xffff
                val handled = when (field) {
                    1 -> {
                        id = ParcelDecoder.readLongField(parcel, header)
                        true
                    }
                    2 -> {
                        md5 = ParcelDecoder.readStringField(parcel, header) ?: ""
                        true
                    }
                    3 -> {
                        uri = ParcelDecoder.readStringField(parcel, header) ?: ""
                        true
                    }
                    4 -> {
                        mtime = ParcelDecoder.readLongField(parcel, header)
                        true
                    }
                    else -> false
                }
                if (!handled) ParcelDecoder.skipField(parcel, header)
            }
            if (parcel.dataPosition() != end) throw OverreadException(end)
            RecoveryRecord(id, md5, uri, mtime)
        }
        10 -> ParcelImpl.CREATOR.createFromParcel(parcel)
        11 -> TunnelConfig(parcel)
        12 -> TunnelStatusInfo(parcel)
        13 -> ApiCallingInfo(parcel)
        14 -> {
            val entry = LogEntry()
            val end = ParcelDecoder.readObjectHeader(parcel)
            var throwable: Throwable? = null
            // level defaults to Log.VERBOSE when field 1 is absent. tag and msg stay null.
            var level = Log.VERBOSE
            var tag: String? = null
            var msg: String? = null
            var time = 0L
            var tid = 0L
            var pid = 0
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                when (header and 0xffff) {
                    1 -> level = ParcelDecoder.readIntField(parcel, header)
                    2 -> tag = ParcelDecoder.readStringField(parcel, header)
                    3 -> msg = ParcelDecoder.readStringField(parcel, header)
                    4 -> {
                        val bytes = ParcelDecoder.readStringField(parcel, header)
                        // Only the text survives. The rebuilt Throwable is a plain Throwable whose
                        // message is that string. A null or empty string leaves throwable null.
                        if (!bytes.isNullOrEmpty()) throwable = Throwable(bytes)
                    }
                    5 -> time = ParcelDecoder.readLongField(parcel, header)
                    6 -> tid = ParcelDecoder.readLongField(parcel, header)
                    7 -> pid = ParcelDecoder.readIntField(parcel, header)
                    else -> ParcelDecoder.skipField(parcel, header)
                }
            }
            if (parcel.dataPosition() != end) throw OverreadException(end)
            // Properties are assigned only after the length check. An overrun therefore throws
            // before the entry is populated.
            entry.level = level
            entry.tag = tag
            entry.message = msg
            entry.throwable = throwable
            entry.timeMillis = time
            entry.threadId = tid
            entry.processId = pid
            entry
        }
        15 -> PairDevice(parcel)
        16 -> ProcessInfo(parcel)
        17 -> RemoteFileHandle(parcel)
        18 -> ScreenshotInfo(parcel)
        19 -> {
            val node = StringMapParcel()
            node.map = HashMap()
            // Values are taken with getString, so a key whose value is not a String maps to null.
            // A null bundle leaves the map empty.
            val bundle = parcel.readBundle(ClassLoader.getSystemClassLoader())
            node.map = HashMap()
            bundle?.keySet()?.forEach { key ->
                node.map.put(key, bundle.getString(key))
            }
            node
        }
        20 -> {
            val node = ConnectionConfig(0)
            val end = ParcelDecoder.readObjectHeader(parcel)
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                when (header and 0xffff) {
                    1 -> {
                        val length = ParcelDecoder.readFieldSize(parcel, header)
                        val start = parcel.dataPosition()
                        var value: IpAssignment? = null
                        // A zero-length field means the enum is absent, so the property is set to
                        // null. An empty name also yields null.
                        if (length != 0) {
                            val name = parcel.readString()
                            // Seek to the declared end of the field instead of trusting
                            // readString's consumption. This keeps the cursor aligned even if the
                            // field carries trailing bytes.
                            parcel.setDataPosition(start + length)
                            if (!TextUtils.isEmpty(name)) {
                                // valueOf throws IllegalArgumentException for a name the local
                                // enum does not define.
                                value = IpAssignment.valueOf(name!!)
                            }
                        }
                        node.ipAssignment = value
                    }
                    2 -> {
                        val length = ParcelDecoder.readFieldSize(parcel, header)
                        val start = parcel.dataPosition()
                        var value: PhaseTwoType? = null
                        if (length != 0) {
                            val name = parcel.readString()
                            parcel.setDataPosition(start + length)
                            if (!TextUtils.isEmpty(name)) {
                                value = PhaseTwoType.valueOf(name!!)
                            }
                        }
                        node.phase2 = value
                    }
                    3 -> {
                        node.ipConfig = ParcelDecoder.readParcelableField(parcel, header, IpAddressConfig.CREATOR)
                    }
                    4 -> {
                        node.proxy = ParcelDecoder.readParcelableField(parcel, header, ProxyInfo.CREATOR)
                    }
                    else -> ParcelDecoder.skipField(parcel, header)
                }
            }
            if (parcel.dataPosition() != end) throw OverreadException(end)
            node
        }
        21 -> {
            val node = NetworkStatsHistory()
            val end = ParcelDecoder.readObjectHeader(parcel)
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                when (header and 0xffff) {
                    1 -> node.bucketDuration = ParcelDecoder.readLongField(parcel, header)
                    2 -> node.version = ParcelDecoder.readIntField(parcel, header)
                    3 -> node.bucketCount = ParcelDecoder.readIntField(parcel, header)
                    4 -> node.ifaces = ParcelDecoder.readStringArrayField(parcel, header)
                    5 -> node.uid = ParcelDecoder.readIntArrayField(parcel, header)
                    6 -> node.set = ParcelDecoder.readIntArrayField(parcel, header)
                    7 -> node.tag = ParcelDecoder.readIntArrayField(parcel, header)
                    8 -> node.defaultMode = ParcelDecoder.readIntArrayField(parcel, header)
                    9 -> node.metered = ParcelDecoder.readIntArrayField(parcel, header)
                    10 -> node.roaming = ParcelDecoder.readIntArrayField(parcel, header)
                    11 -> node.rxBytes = ParcelDecoder.readLongArrayField(parcel, header)
                    12 -> node.rxPackets = ParcelDecoder.readLongArrayField(parcel, header)
                    13 -> node.txBytes = ParcelDecoder.readLongArrayField(parcel, header)
                    14 -> node.txPackets = ParcelDecoder.readLongArrayField(parcel, header)
                    15 -> node.operations = ParcelDecoder.readLongArrayField(parcel, header)
                    else -> ParcelDecoder.skipField(parcel, header)
                }
            }
            if (parcel.dataPosition() != end) throw OverreadException(end)
            node
        }
        22 -> {
            val node = NetworkFlags()
            val end = ParcelDecoder.readObjectHeader(parcel)
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                when (header and 0xffff) {
                    1 -> node.timestamp = ParcelDecoder.readLongField(parcel, header)
                    2 -> node.wifi = ParcelDecoder.readLongArrayField(parcel, header)
                    3 -> node.mobile = ParcelDecoder.readLongArrayField(parcel, header)
                    4 -> node.roaming = ParcelDecoder.readLongArrayField(parcel, header)
                    5 -> node.metered = ParcelDecoder.readLongArrayField(parcel, header)
                    6 -> node.vpn = ParcelDecoder.readLongArrayField(parcel, header)
                    7 -> node.dun = ParcelDecoder.readLongArrayField(parcel, header)
                    8 -> node.oem = ParcelDecoder.readLongArrayField(parcel, header)
                    9 -> node.version = ParcelDecoder.readIntField(parcel, header)
                    10 -> node.limit = ParcelDecoder.readLongField(parcel, header)
                    else -> ParcelDecoder.skipField(parcel, header)
                }
            }
            if (parcel.dataPosition() != end) throw OverreadException(end)
            node
        }
        23 -> NetworkTemplate(parcel)
        24 -> IpAddressConfig(parcel)
        25 -> {
            val node = WifiSsidInfo()
            val end = ParcelDecoder.readObjectHeader(parcel)
            var ssid: WifiSsid? = null
            var bssid: String? = null
            var networkId: String? = null
            var rssi = 0
            var speed = 0
            // Values are gathered into locals and copied to the node only after the length check
            // passes.
            var time: Long = 0
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                when (header and 0xffff) {
                    1 -> ssid = ParcelDecoder.readParcelableField(parcel, header, WifiSsid.CREATOR)
                    2 -> bssid = ParcelDecoder.readStringField(parcel, header)
                    3 -> networkId = ParcelDecoder.readStringField(parcel, header)
                    4 -> rssi = ParcelDecoder.readIntField(parcel, header)
                    5 -> speed = ParcelDecoder.readIntField(parcel, header)
                    6 -> time = ParcelDecoder.readLongField(parcel, header)
                    else -> ParcelDecoder.skipField(parcel, header)
                }
            }
            if (parcel.dataPosition() != end) throw OverreadException(end)
            node.ssid = ssid
            // text always gets a value: the SSID's string form, or "<unknown ssid>" when field 1
            // was absent.
            node.text = ssid?.toString() ?: "<unknown ssid>"
            node.bssid = bssid
            node.networkId = networkId
            node.rssi = rssi
            node.linkSpeed = speed
            node.timestamp = time
            node
        }
        26 -> {
            val node = SavedWifiConfig(0)
            val end = ParcelDecoder.readObjectHeader(parcel)
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                when (header and 0xffff) {
                    1 -> node.networkId = ParcelDecoder.readIntField(parcel, header)
                    2 -> node.ssid = ParcelDecoder.readStringField(parcel, header)
                    3 -> node.psk = ParcelDecoder.readStringField(parcel, header)
                    4 -> node.keyMgmt = ParcelDecoder.readStringField(parcel, header)
                    5 -> node.names = ParcelDecoder.readStringArrayField(parcel, header)
                    6 -> node.priority = ParcelDecoder.readIntField(parcel, header)
                    7 -> node.hidden = ParcelDecoder.readBooleanField(parcel, header)
                    8 -> {
                        val bytes = ParcelDecoder.readByteArrayField(parcel, header)
                        // BitSet.valueOf reads the bytes little-endian. For example, a single byte
                        // 0x05 sets bits 0 and 2. A null array gives an empty BitSet.
                        node.allowedProtocols = bytes?.let { BitSet.valueOf(it) } ?: BitSet()
                    }
                    9 -> {
                        val bytes = ParcelDecoder.readByteArrayField(parcel, header)
                        node.allowedAuthAlgorithms = bytes?.let { BitSet.valueOf(it) } ?: BitSet()
                    }
                    10 -> {
                        val bytes = ParcelDecoder.readByteArrayField(parcel, header)
                        node.allowedGroupCiphers = bytes?.let { BitSet.valueOf(it) } ?: BitSet()
                    }
                    11 -> {
                        val bytes = ParcelDecoder.readByteArrayField(parcel, header)
                        node.allowedPairwiseCiphers = bytes?.let { BitSet.valueOf(it) } ?: BitSet()
                    }
                    12 -> {
                        val bytes = ParcelDecoder.readByteArrayField(parcel, header)
                        node.allowedGroupMgmtCiphers = bytes?.let { BitSet.valueOf(it) } ?: BitSet()
                    }
                    13 -> node.channel = ParcelDecoder.readParcelableField(parcel, header, ChannelInfo.CREATOR)
                    14 -> node.connection = ParcelDecoder.readParcelableField(parcel, header, ConnectionConfig.CREATOR)
                    15 -> { }
                    // Fields 16 to 23 are read only to move the cursor past them. Their values are
                    // discarded.
                    16 -> ParcelDecoder.readIntField(parcel, header)
                    17 -> ParcelDecoder.readStringField(parcel, header)
                    18 -> ParcelDecoder.readIntField(parcel, header)
                    19 -> ParcelDecoder.readIntField(parcel, header)
                    20 -> ParcelDecoder.readIntField(parcel, header)
                    21 -> ParcelDecoder.readIntField(parcel, header)
                    22 -> ParcelDecoder.readStringField(parcel, header)
                    23 -> ParcelDecoder.readBooleanField(parcel, header)
                    else -> ParcelDecoder.skipField(parcel, header)
                }
            }
            if (parcel.dataPosition() != end) throw OverreadException(end)
            node
        }
        27 -> {
            val node = ChannelInfo(0)
            val end = ParcelDecoder.readObjectHeader(parcel)
            // channel stays at -1 when field 1 is absent. frequency stays at 0.
            var channel = -1
            var frequency = 0
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                when (header and 0xffff) {
                    1 -> channel = ParcelDecoder.readIntField(parcel, header)
                    2 -> frequency = ParcelDecoder.readIntField(parcel, header)
                    else -> ParcelDecoder.skipField(parcel, header)
                }
            }
            if (parcel.dataPosition() != end) throw OverreadException(end)
            node.channel = channel
            node.frequency = frequency
            node
        }
        28 -> {
            val node = CurrentWifiInfo()
            // If field 1 never arrives, the state stays UNINITIALIZED.
            var state: String? = SupplicantState.UNINITIALIZED.name
            val end = ParcelDecoder.readObjectHeader(parcel)
            var bssid: String? = null
            var ssid: WifiSsid? = null
            // These starting values are what the node receives when the matching field is absent.
            var networkId = -1
            var connected = false
            var rssi = -9999
            var speed = -1
            var ip: InetAddress? = null
            var mac: String? = null
            var hidden = false
            var name: String? = null
            while (parcel.dataPosition() < end) {
                val header = parcel.readInt()
                when (header and 0xffff) {
                    1 -> state = ParcelDecoder.readStringField(parcel, header)
                    2 -> bssid = ParcelDecoder.readStringField(parcel, header)
                    3 -> ssid = ParcelDecoder.readParcelableField(parcel, header, WifiSsid.CREATOR)
                    4 -> networkId = ParcelDecoder.readIntField(parcel, header)
                    5 -> connected = ParcelDecoder.readBooleanField(parcel, header)
                    6 -> rssi = ParcelDecoder.readIntField(parcel, header)
                    7 -> speed = ParcelDecoder.readIntField(parcel, header)
                    8 -> {
                        val bytes = ParcelDecoder.readByteArrayField(parcel, header)
                        try {
                            // getByAddress accepts only 4 bytes (IPv4) or 16 bytes (IPv6). Any
                            // other length throws UnknownHostException, and ip keeps its previous
                            // value.
                            ip = InetAddress.getByAddress(bytes)
                        } catch (e: UnknownHostException) {
                            // 地址无效时保留之前的值
                        }
                    }
                    9 -> mac = ParcelDecoder.readStringField(parcel, header)
                    10 -> hidden = ParcelDecoder.readBooleanField(parcel, header)
                    11 -> name = ParcelDecoder.readStringField(parcel, header)
                    else -> ParcelDecoder.skipField(parcel, header)
                }
            }
            if (parcel.dataPosition() != end) throw OverreadException(end)
            node.supplicantState =
                if ("4WAY_HANDSHAKE".equals(state, ignoreCase = true)) {
                    SupplicantState.FOUR_WAY_HANDSHAKE
                } else {
                    try {
                        // Locale.ROOT keeps the uppercasing independent of the device locale. For
                        // example, Turkish would turn "i" into a dotted capital I. A name that
                        // matches no constant becomes INVALID instead of failing the whole decode.
                        SupplicantState.valueOf(state!!.uppercase(Locale.ROOT))
                    } catch (e: IllegalArgumentException) {
                        SupplicantState.INVALID
                    }
                }
            node.bssid = bssid
            node.wifiSsid = ssid
            node.networkId = networkId
            node.connected = connected
            node.rssi = rssi
            node.linkSpeed = speed
            node.ipAddress = ip
            node.macAddress = mac
            node.hidden = hidden
            // friendlyName is assigned only on API 33 (TIRAMISU) and later. Field 11 is still read
            // on older releases so the cursor stays aligned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                node.friendlyName = name
            }
            node
        }
        else -> WifiSsid(parcel)
    }

    /**
     * Each kind allocates an array whose runtime element type is the concrete class. Storing an
     * object of another type into it throws ArrayStoreException. The unchecked cast is what the
     * class-level suppression covers.
     */
    override fun newArray(size: Int): Array<Any?> = when (kind) {
        0 -> arrayOfNulls<IndexedParcelable>(size)
        1 -> arrayOfNulls<CmdInfo>(size)
        2 -> arrayOfNulls<ShellData>(size)
        3 -> arrayOfNulls<com.dorsazo.open_bridge.CmdInfo>(size)
        4 -> arrayOfNulls<com.dorsazo.open_bridge.ShellData>(size)
        5 -> arrayOfNulls<AnimationInfo>(size)
        6 -> arrayOfNulls<ParcelHolder>(size)
        7 -> arrayOfNulls<PlayInfo>(size)
        8 -> arrayOfNulls<FileInfo>(size)
        9 -> arrayOfNulls<RecoveryRecord>(size)
        10 -> arrayOfNulls<ParcelImpl>(size)
        11 -> arrayOfNulls<TunnelConfig>(size)
        12 -> arrayOfNulls<TunnelStatusInfo>(size)
        13 -> arrayOfNulls<ApiCallingInfo>(size)
        14 -> arrayOfNulls<LogEntry>(size)
        15 -> arrayOfNulls<PairDevice>(size)
        16 -> arrayOfNulls<ProcessInfo>(size)
        17 -> arrayOfNulls<RemoteFileHandle>(size)
        18 -> arrayOfNulls<ScreenshotInfo>(size)
        19 -> arrayOfNulls<StringMapParcel>(size)
        20 -> arrayOfNulls<ConnectionConfig>(size)
        21 -> arrayOfNulls<NetworkStatsHistory>(size)
        22 -> arrayOfNulls<NetworkFlags>(size)
        23 -> arrayOfNulls<NetworkTemplate>(size)
        24 -> arrayOfNulls<IpAddressConfig>(size)
        25 -> arrayOfNulls<WifiSsidInfo>(size)
        26 -> arrayOfNulls<SavedWifiConfig>(size)
        27 -> arrayOfNulls<ChannelInfo>(size)
        28 -> arrayOfNulls<CurrentWifiInfo>(size)
        else -> arrayOfNulls<WifiSsid>(size)
    } as Array<Any?>
}
