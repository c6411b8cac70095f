/*
 * Rebuilds data objects from a Parcel, choosing one of thirty record layouts by the integer kind
 * fixed at construction. createFromParcel hands the parcel to createAny. The branch for that kind
 * reads an object header through ParcelDecoder to learn where the object ends. It then loops over
 * tagged fields, storing the tags it knows into local defaults and skipping the rest. After the
 * loop the read position must sit exactly at the object's end, or OverreadException is thrown, and
 * the collected values go to the type's constructor. Nested objects and lists are handed to
 * ParcelDecoder together with their element type's CREATOR, and newArray allocates arrays of the
 * same type that kind selects.
 */
package app.data

import android.graphics.Rect
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import app.binding.ParcelDecoder
import app.errors.OverreadException
import app.util6.EmptyLists
import app.util6.EmptyMaps
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.DispatchVersion
import com.dorsazo.data.DispatchVersion.Version
import com.dorsazo.data.DnsInfo
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.EnvInfo.Device
import com.dorsazo.data.EnvInfo.Env
import com.dorsazo.data.Lookup
import com.dorsazo.data.Lookup.Delay
import com.dorsazo.data.Lookup.Node
import com.dorsazo.data.NetCoreConfig
import com.dorsazo.data.OnOffs
import com.dorsazo.data.OnOffs.OnOff
import com.dorsazo.data.ProxyInfo
import com.dorsazo.data.ScreenInfo
import com.dorsazo.data.ScreenInfo.SubScreenInfo
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.data.Timerange
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import com.dorsazo.data.ZoneInfo

/**
 * The suppression covers the casts in createFromParcel and newArray. Because T is erased, neither
 * cast checks anything at runtime. A creator built with a kind that does not match T fails only
 * later, where the caller uses the result as T.
 */
@Suppress("UNCHECKED_CAST")
class ParcelCreator<T>(@JvmField val kind: Int): Parcelable.Creator<T> {
    /**
     * The whole decoding happens in createAny. The returned object is cast to T without a check,
     * so the kind passed to the constructor alone decides the runtime type.
     */
    override fun createFromParcel(parcel: Parcel): T = createAny(parcel) as T

    /**
     * Kinds 0 through 28 each have their own branch. Any other value, including negative ones,
     * falls through to the ZoneInfo layout in the else branch. Every branch has the same shape:
     * read the header, fill defaults from tagged fields until the end position, check the end
     * position, and construct the object.
     */
    private fun createAny(parcel: Parcel): Any = when (kind) {
        0 -> {
            // objectEndPos is an absolute parcel position. The loop below relies on it as the
            // bound, so the header must be read before any field.
            val objectEndPos = ParcelDecoder.readObjectHeader(parcel)
        // A tag that never appears leaves its value at these defaults: empty strings and zero
        // ints.
        var title: String = ""
        var category: String = ""
        var pkg: String = ""
        var index: Int = 0
        var grid: Int = 0
        var origin: Int = 0
        // Fields may come in any order. If a tag appears twice, the later assignment overwrites
        // the earlier one. Tags not listed in the when are passed to skipField, so data written
        // with extra fields still decodes.
        while (parcel.dataPosition() < objectEndPos) {
            val field = parcel.readInt()
            // Only the low 16 bits name the field. For example, field 0x00100003 gives tag 3. The
            // full int, not just the tag, is passed on to each ParcelDecoder reader.
            val tag = 65535 and field
            when (tag) {
                // A null string read from the parcel is replaced with an empty string, so AppInfo
                // receives no null text from this path.
                1 -> title = ParcelDecoder.readStringField(parcel, field) ?: ""
                2 -> category = ParcelDecoder.readStringField(parcel, field) ?: ""
                3 -> pkg = ParcelDecoder.readStringField(parcel, field) ?: ""
                4 -> index = ParcelDecoder.readIntField(parcel, field)
                5 -> grid = ParcelDecoder.readIntField(parcel, field)
                6 -> origin = ParcelDecoder.readIntField(parcel, field)
                else -> ParcelDecoder.skipField(parcel, field)
            }
        }
        // This catches a field read that ran past the object. For example, if the header gives an
        // end at 120 and the last field leaves the position at 124, the loop stops and this throws
        // with 120.
        if (parcel.dataPosition() != objectEndPos) throw OverreadException(objectEndPos)
        // The arguments follow tag order 1 to 6.
        AppInfo(title, category, pkg, index, grid, origin)
            }
        1 -> {
            // ClientInfo consists of four string tags. Each falls back to an empty string when
            // absent or null.
            val objectEndPos = ParcelDecoder.readObjectHeader(parcel)
        var key: String = ""
        var id: String = ""
        var token: String = ""
        var env: String = ""
        while (parcel.dataPosition() < objectEndPos) {
            val field = parcel.readInt()
            val tag = 65535 and field
            when (tag) {
                1 -> key = ParcelDecoder.readStringField(parcel, field) ?: ""
                2 -> id = ParcelDecoder.readStringField(parcel, field) ?: ""
                3 -> token = ParcelDecoder.readStringField(parcel, field) ?: ""
                4 -> env = ParcelDecoder.readStringField(parcel, field) ?: ""
                else -> ParcelDecoder.skipField(parcel, field)
            }
        }
        if (parcel.dataPosition() != objectEndPos) throw OverreadException(objectEndPos)
        // The arguments are in tag order: key, id, token, env.
        ClientInfo(key, id, token, env)
            }
        2 -> {
            // ConfigInfo holds a long version at tag 1 and a string map at tag 2.
            val objectEndPos = ParcelDecoder.readObjectHeader(parcel)
        var version: Long = 0L
        // If tag 2 is absent or carries a null map, data stays the shared empty map.
        var data: Map<String, String> = EmptyMaps.INSTANCE
        while (parcel.dataPosition() < objectEndPos) {
            val field = parcel.readInt()
            val tag = 65535 and field
            when (tag) {
                1 -> version = ParcelDecoder.readLongField(parcel, field)
                2 -> {
                    var read: Map<String, String>? = null
                    run {
                        // sizeWithMark is the byte length of the field's payload as reported by
                        // ParcelDecoder. afterSize records where that payload starts, so the end
                        // of the field can be found without trusting the bytes the entry loop
                        // consumes.
                        val sizeWithMark = ParcelDecoder.readFieldSize(parcel, field)
                        val afterSize = parcel.dataPosition()
                        // A zero size marks a null map.
                        if (sizeWithMark == 0) return@run
                        // The entry count is stored first. A count of zero or less makes the loop
                        // below run no times, which yields a non-null empty HashMap rather than
                        // the shared empty map.
                        val count = parcel.readInt()
                        val map: HashMap<String?, String?> = HashMap<String?, String?>()
                        // Each entry is a key string followed by a value string. With a repeated
                        // key, HashMap.put keeps the later value.
                        for (i in 0 until count) map.put(parcel.readString(), parcel.readString())
                        // The position jumps to the end of the payload no matter how many bytes
                        // the entries took, so the outer loop resumes at the next field header.
                        // For example, a payload starting at 40 with size 24 resumes at 64.
                        parcel.setDataPosition(afterSize + sizeWithMark)
                        // read is set only when the size is non-zero. Otherwise it stays null and
                        // data falls back to the empty map.
                        read = map as Map<String, String>
                    }
                    data = read ?: EmptyMaps.INSTANCE
                }
                else -> ParcelDecoder.skipField(parcel, field)
            }
        }
        if (parcel.dataPosition() != objectEndPos) throw OverreadException(objectEndPos)
        ConfigInfo(version, data)
            }
        3 -> {
            // Version reads a name string at tag 1 and a long time at tag 2.
            val objectEndPos = ParcelDecoder.readObjectHeader(parcel)
        var name: String = ""
        var time: Long = 0L
        while (parcel.dataPosition() < objectEndPos) {
            val field = parcel.readInt()
            val tag = 65535 and field
            when (tag) {
                1 -> name = ParcelDecoder.readStringField(parcel, field) ?: ""
                2 -> time = ParcelDecoder.readLongField(parcel, field)
                else -> ParcelDecoder.skipField(parcel, field)
            }
        }
        if (parcel.dataPosition() != objectEndPos) throw OverreadException(objectEndPos)
        Version(name, time)
            }
        4 -> {
            // DispatchVersion contains a nested list of Version records.
            val objectEndPos = ParcelDecoder.readObjectHeader(parcel)
        var name: String = ""
        var items: List<Version> = EmptyLists.INSTANCE
        var time: Long = 0L
        while (parcel.dataPosition() < objectEndPos) {
            val field = parcel.readInt()
            val tag = 65535 and field
            when (tag) {
                1 -> name = ParcelDecoder.readStringField(parcel, field) ?: ""
                // Each list element is decoded with Version.CREATOR. A null list becomes the
                // shared empty list.
                2 -> items = ParcelDecoder.readTypedListField(parcel, field, Version.CREATOR) ?: EmptyLists.INSTANCE
                3 -> time = ParcelDecoder.readLongField(parcel, field)
                else -> ParcelDecoder.skipField(parcel, field)
            }
        }
        if (parcel.dataPosition() != objectEndPos) throw OverreadException(objectEndPos)
        DispatchVersion(name, items, time)
            }
        5 -> {
            // DnsInfo decodes tags 1 to 4, but only three of them reach the constructor.
            val objectEndPos = ParcelDecoder.readObjectHeader(parcel)
        var keys: List<String> = EmptyLists.INSTANCE
        var name: String = ""
        var time: Long = 0L
        while (parcel.dataPosition() < objectEndPos) {
            val field = parcel.readInt()
            val tag = 65535 and field
            when (tag) {
                1 -> name = ParcelDecoder.readStringField(parcel, field) ?: ""
                // The string list is cast to a non-null element type without a check, and a null
                // list becomes the shared empty list.
                2 -> keys = (ParcelDecoder.readStringListField(parcel, field) as List<String>?) ?: EmptyLists.INSTANCE
                3 -> time = ParcelDecoder.readLongField(parcel, field)
                // Field 4 is consumed but its value is not used.
                4 -> ParcelDecoder.readStringField(parcel, field)
                else -> ParcelDecoder.skipField(parcel, field)
            }
        }
        // The end check also covers the bytes consumed by the discarded field 4.
        if (parcel.dataPosition() != objectEndPos) throw OverreadException(objectEndPos)
        // The server (field 4) is not taken from the parcel; DnsInfo keeps its default.
        DnsInfo(name, keys, time)
            }
        6 -> {
            // Device is six string tags, each defaulting to an empty string.
            val objectEndPos = ParcelDecoder.readObjectHeader(parcel)
        var model: String = ""
        var sign: String = ""
        var name: String = ""
        var level: String = ""
        var id: String = ""
        var key: String = ""
        while (parcel.dataPosition() < objectEndPos) {
            val field = parcel.readInt()
            val tag = 65535 and field
            when (tag) {
                1 -> model = ParcelDecoder.readStringField(parcel, field) ?: ""
                2 -> sign = ParcelDecoder.readStringField(parcel, field) ?: ""
                3 -> name = ParcelDecoder.readStringField(parcel, field) ?: ""
                4 -> level = ParcelDecoder.readStringField(parcel, field) ?: ""
                5 -> id = ParcelDecoder.readStringField(parcel, field) ?: ""
                6 -> key = ParcelDecoder.readStringField(parcel, field) ?: ""
                else -> ParcelDecoder.skipField(parcel, field)
            }
        }
        if (parcel.dataPosition() != objectEndPos) throw OverreadException(objectEndPos)
        // The arguments follow tag order 1 to 6.
        Device(model, sign, name, level, id, key)
            }
        7 -> {
            // Env pairs two single strings with two string lists.
            val objectEndPos = ParcelDecoder.readObjectHeader(parcel)
        var key: String = ""
        var value: String = ""
        var values: List<String> = EmptyLists.INSTANCE
        var keys: List<String> = EmptyLists.INSTANCE
        while (parcel.dataPosition() < objectEndPos) {
            val field = parcel.readInt()
            val tag = 65535 and field
            when (tag) {
                1 -> key = ParcelDecoder.readStringField(parcel, field) ?: ""
                2 -> value = ParcelDecoder.readStringField(parcel, field) ?: ""
                // Tags 3 and 4 are read the same way. A null list at either one becomes the shared
                // empty list.
                3 -> values = (ParcelDecoder.readStringListField(parcel, field) as List<String>?) ?: EmptyLists.INSTANCE
                4 -> keys = (ParcelDecoder.readStringListField(parcel, field) as List<String>?) ?: EmptyLists.INSTANCE
                else -> ParcelDecoder.skipField(parcel, field)
            }
        }
        if (parcel.dataPosition() != objectEndPos) throw OverreadException(objectEndPos)
        // The arguments are key, value, values, keys, matching tags 1 to 4.
        Env(key, value, values, keys)
            }
        8 -> {
            // EnvInfo holds two typed lists: Env records at tag 1 and Device records at tag 2.
            val objectEndPos = ParcelDecoder.readObjectHeader(parcel)
        var items: List<Env> = EmptyLists.INSTANCE
        var devices: List<Device> = EmptyLists.INSTANCE
        while (parcel.dataPosition() < objectEndPos) {
            val field = parcel.readInt()
            val tag = 65535 and field
            when (tag) {
                // Env.CREATOR and Device.CREATOR decode the elements of each list.
                1 -> items = ParcelDecoder.readTypedListField(parcel, field, Env.CREATOR) ?: EmptyLists.INSTANCE
                2 -> devices = ParcelDecoder.readTypedListField(parcel, field, Device.CREATOR) ?: EmptyLists.INSTANCE
                else -> ParcelDecoder.skipField(parcel, field)
            }
        }
        if (parcel.dataPosition() != objectEndPos) throw OverreadException(objectEndPos)
        EnvInfo(items, devices)
            }
        9 -> {
            // EventFile pairs a file name with a ParcelFileDescriptor.
            val objectEndPos = ParcelDecoder.readObjectHeader(parcel)
        var fileName: String = ""
        // Unlike most defaults here, fd stays null when tag 2 is absent or carries a null object,
        // and EventFile receives that null.
        var fd: ParcelFileDescriptor? = null
        while (parcel.dataPosition() < objectEndPos) {
            val field = parcel.readInt()
            val tag = 65535 and field
            when (tag) {
                1 -> fileName = ParcelDecoder.readStringField(parcel, field) ?: ""
                // The descriptor is rebuilt by the platform's ParcelFileDescriptor.CREATOR.
                2 -> fd = ParcelDecoder.readParcelableField(parcel, field, ParcelFileDescriptor.CREATOR)
                else -> ParcelDecoder.skipField(parcel, field)
            }
        }
        if (parcel.dataPosition() != objectEndPos) throw OverreadException(objectEndPos)
        EventFile(fileName, fd)
            }
        10 -> {
            // FatalError is an int code at tag 1 and a string at tag 2.
            val objectEndPos = ParcelDecoder.readObjectHeader(parcel)
        var code: Int = 0
        var image: String = ""
        while (parcel.dataPosition() < objectEndPos) {
            val field = parcel.readInt()
            val tag = 65535 and field
            when (tag) {
                1 -> code = ParcelDecoder.readIntField(parcel, field)
                2 -> image = ParcelDecoder.readStringField(parcel, field) ?: ""
                else -> ParcelDecoder.skipField(parcel, field)
            }
        }
        if (parcel.dataPosition() != objectEndPos) throw OverreadException(objectEndPos)
        FatalError(code, image)
            }
        11 -> {
            // Delay is four int tags, each defaulting to zero.
            val objectEndPos = ParcelDecoder.readObjectHeader(parcel)
        var network: Int = 0
        var broken: Int = 0
        var normal: Int = 0
        var http: Int = 0
        while (parcel.dataPosition() < objectEndPos) {
            val field = parcel.readInt()
            val tag = 65535 and field
            when (tag) {
                1 -> network = ParcelDecoder.readIntField(parcel, field)
                2 -> broken = ParcelDecoder.readIntField(parcel, field)
                3 -> normal = ParcelDecoder.readIntField(parcel, field)
                4 -> http = ParcelDecoder.readIntField(parcel, field)
                else -> ParcelDecoder.skipField(parcel, field)
            }
        }
        if (parcel.dataPosition() != objectEndPos) throw OverreadException(objectEndPos)
        // The arguments follow tag order: network, broken, normal, http.
        Delay(network, broken, normal, http)
            }
        12 -> {
            // Node mixes strings with two ints: type at tag 4 and weight at tag 8.
            val objectEndPos = ParcelDecoder.readObjectHeader(parcel)
        var id: String = ""
        var name: String = ""
        var value: String = ""
        var type: Int = 0
        var host: String = ""
        var hostname: String = ""
        var path: String = ""
        var weight: Int = 0
        while (parcel.dataPosition() < objectEndPos) {
            val field = parcel.readInt()
            val tag = 65535 and field
            when (tag) {
                1 -> id = ParcelDecoder.readStringField(parcel, field) ?: ""
                2 -> name = ParcelDecoder.readStringField(parcel, field) ?: ""
                3 -> value = ParcelDecoder.readStringField(parcel, field) ?: ""
                4 -> type = ParcelDecoder.readIntField(parcel, field)
                5 -> host = ParcelDecoder.readStringField(parcel, field) ?: ""
                6 -> hostname = ParcelDecoder.readStringField(parcel, field) ?: ""
                7 -> path = ParcelDecoder.readStringField(parcel, field) ?: ""
                8 -> weight = ParcelDecoder.readIntField(parcel, field)
                else -> ParcelDecoder.skipField(parcel, field)
            }
        }
        if (parcel.dataPosition() != objectEndPos) throw OverreadException(objectEndPos)
        // The arguments follow tag order 1 to 8.
        Node(id, name, value, type, host, hostname, path, weight)
            }
        13 -> {
            // Lookup combines a Node list with a single nested Delay.
            val objectEndPos = ParcelDecoder.readObjectHeader(parcel)
        var items: List<Node> = EmptyLists.INSTANCE
        // The default is a fresh Delay(), so Lookup never receives a null delays value from this
        // branch.
        var delays: Delay = Delay()
        while (parcel.dataPosition() < objectEndPos) {
            val field = parcel.readInt()
            val tag = 65535 and field
            when (tag) {
                // Node.CREATOR decodes each element of the list.
                1 -> items = ParcelDecoder.readTypedListField(parcel, field, Node.CREATOR) ?: EmptyLists.INSTANCE
                // A null nested Delay is replaced with a new Delay() as well, matching the
                // absent-tag case.
                2 -> delays = ParcelDecoder.readParcelableField(parcel, field, Delay.CREATOR) ?: Delay()
                else -> ParcelDecoder.skipField(parcel, field)
            }
        }
        if (parcel.dataPosition() != objectEndPos) throw OverreadException(objectEndPos)
        Lookup(items, delays)
            }
        14 -> {
            // NetCoreConfig is one string and two booleans, with the booleans defaulting to false.
            val objectEndPos = ParcelDecoder.readObjectHeader(parcel)
        var username: String = ""
        var password: Boolean = false
        var name: Boolean = false
        while (parcel.dataPosition() < objectEndPos) {
            val field = parcel.readInt()
            val tag = 65535 and field
            when (tag) {
                1 -> username = ParcelDecoder.readStringField(parcel, field) ?: ""
                // The names password and name here hold boolean flags read from tags 2 and 3.
                2 -> password = ParcelDecoder.readBooleanField(parcel, field)
                3 -> name = ParcelDecoder.readBooleanField(parcel, field)
                else -> ParcelDecoder.skipField(parcel, field)
            }
        }
        if (parcel.dataPosition() != objectEndPos) throw OverreadException(objectEndPos)
        NetCoreConfig(username, password, name)
            }
        15 -> {
            // OnOff has non-zero defaults when tags are missing: end is 5 and key is true.
            val objectEndPos = ParcelDecoder.readObjectHeader(parcel)
        var start: Long = 0L
        var begin: Long = 0L
        // If tag 3 is absent, end stays 5 rather than 0.
        var end: Int = 5
        var key: Boolean = true
        while (parcel.dataPosition() < objectEndPos) {
            val field = parcel.readInt()
            val tag = 65535 and field
            when (tag) {
                1 -> start = ParcelDecoder.readLongField(parcel, field)
                2 -> begin = ParcelDecoder.readLongField(parcel, field)
                3 -> end = ParcelDecoder.readIntField(parcel, field)
                // A parcel without tag 4 produces key = true.
                4 -> key = ParcelDecoder.readBooleanField(parcel, field)
                else -> ParcelDecoder.skipField(parcel, field)
            }
        }
        if (parcel.dataPosition() != objectEndPos) throw OverreadException(objectEndPos)
        OnOff(start, begin, end, key)
            }
        16 -> {
            // OnOffs is an id string and a list of OnOff records.
            val objectEndPos = ParcelDecoder.readObjectHeader(parcel)
        var id: String = ""
        var items: List<OnOff> = EmptyLists.INSTANCE
        while (parcel.dataPosition() < objectEndPos) {
            val field = parcel.readInt()
            val tag = 65535 and field
            when (tag) {
                1 -> id = ParcelDecoder.readStringField(parcel, field) ?: ""
                // OnOff.CREATOR decodes each element. A null list becomes the shared empty list.
                2 -> items = ParcelDecoder.readTypedListField(parcel, field, OnOff.CREATOR) ?: EmptyLists.INSTANCE
                else -> ParcelDecoder.skipField(parcel, field)
            }
        }
        if (parcel.dataPosition() != objectEndPos) throw OverreadException(objectEndPos)
        OnOffs(id, items)
            }
        17 -> {
            // ProxyInfo is a host string and an int port. A missing port leaves 0.
            val objectEndPos = ParcelDecoder.readObjectHeader(parcel)
        var host: String = ""
        var port: Int = 0
        while (parcel.dataPosition() < objectEndPos) {
            val field = parcel.readInt()
            val tag = 65535 and field
            when (tag) {
                1 -> host = ParcelDecoder.readStringField(parcel, field) ?: ""
                2 -> port = ParcelDecoder.readIntField(parcel, field)
                else -> ParcelDecoder.skipField(parcel, field)
            }
        }
        if (parcel.dataPosition() != objectEndPos) throw OverreadException(objectEndPos)
        ProxyInfo(host, port)
            }
        18 -> {
            // ScreenFetchState is two strings and a long time.
            val objectEndPos = ParcelDecoder.readObjectHeader(parcel)
        var fetchState: String = ""
        var lastFetch: String = ""
        var time: Long = 0L
        while (parcel.dataPosition() < objectEndPos) {
            val field = parcel.readInt()
            val tag = 65535 and field
            when (tag) {
                1 -> fetchState = ParcelDecoder.readStringField(parcel, field) ?: ""
                2 -> lastFetch = ParcelDecoder.readStringField(parcel, field) ?: ""
                3 -> time = ParcelDecoder.readLongField(parcel, field)
                else -> ParcelDecoder.skipField(parcel, field)
            }
        }
        if (parcel.dataPosition() != objectEndPos) throw OverreadException(objectEndPos)
        ScreenFetchState(fetchState, lastFetch, time)
            }
        19 -> {
            // SubScreenInfo is a long index, an id string and two int dimensions.
            val objectEndPos = ParcelDecoder.readObjectHeader(parcel)
        var layoutIndex: Long = 0L
        var id: String = ""
        var width: Int = 0
        // height defaults to 1 and width to 0 when their tags are absent.
        var height: Int = 1
        while (parcel.dataPosition() < objectEndPos) {
            val field = parcel.readInt()
            val tag = 65535 and field
            when (tag) {
                1 -> layoutIndex = ParcelDecoder.readLongField(parcel, field)
                2 -> id = ParcelDecoder.readStringField(parcel, field) ?: ""
                3 -> width = ParcelDecoder.readIntField(parcel, field)
                4 -> height = ParcelDecoder.readIntField(parcel, field)
                else -> ParcelDecoder.skipField(parcel, field)
            }
        }
        if (parcel.dataPosition() != objectEndPos) throw OverreadException(objectEndPos)
        SubScreenInfo(layoutIndex, id, width, height)
            }
        20 -> {
            // ScreenInfo uses nineteen tags. Several non-string fields have non-zero defaults:
            // item, width and height start at 1.
            val objectEndPos = ParcelDecoder.readObjectHeader(parcel)
        var name: String = ""
        var isoCode: String = ""
        var window: Long = 0L
        var body: String = ""
        var flag: String = ""
        var states: String = ""
        var category: String = ""
        var group: Long = 0L
        var item: Int = 1
        var history: Boolean = false
        var entries: Long = 0L
        var label: String = ""
        var items: Boolean = false
        var primary: Long = 0L
        var summary: Boolean = false
        var details: Boolean = false
        // Tag 17 nests SubScreenInfo records, decoded through SubScreenInfo.CREATOR.
        var subScreens: List<SubScreenInfo> = EmptyLists.INSTANCE
        var width: Int = 1
        var height: Int = 1
        while (parcel.dataPosition() < objectEndPos) {
            val field = parcel.readInt()
            val tag = 65535 and field
            when (tag) {
                1 -> name = ParcelDecoder.readStringField(parcel, field) ?: ""
                2 -> isoCode = ParcelDecoder.readStringField(parcel, field) ?: ""
                3 -> window = ParcelDecoder.readLongField(parcel, field)
                4 -> body = ParcelDecoder.readStringField(parcel, field) ?: ""
                5 -> flag = ParcelDecoder.readStringField(parcel, field) ?: ""
                6 -> states = ParcelDecoder.readStringField(parcel, field) ?: ""
                7 -> category = ParcelDecoder.readStringField(parcel, field) ?: ""
                8 -> group = ParcelDecoder.readLongField(parcel, field)
                9 -> item = ParcelDecoder.readIntField(parcel, field)
                10 -> history = ParcelDecoder.readBooleanField(parcel, field)
                11 -> entries = ParcelDecoder.readLongField(parcel, field)
                12 -> label = ParcelDecoder.readStringField(parcel, field) ?: ""
                13 -> items = ParcelDecoder.readBooleanField(parcel, field)
                14 -> primary = ParcelDecoder.readLongField(parcel, field)
                15 -> summary = ParcelDecoder.readBooleanField(parcel, field)
                16 -> details = ParcelDecoder.readBooleanField(parcel, field)
                // A null sub-screen list becomes the shared empty list.
                17 -> subScreens = ParcelDecoder.readTypedListField(parcel, field, SubScreenInfo.CREATOR) ?: EmptyLists.INSTANCE
                18 -> width = ParcelDecoder.readIntField(parcel, field)
                19 -> height = ParcelDecoder.readIntField(parcel, field)
                else -> ParcelDecoder.skipField(parcel, field)
            }
        }
        if (parcel.dataPosition() != objectEndPos) throw OverreadException(objectEndPos)
        // The constructor arguments follow tag numbers 1 to 19 exactly. Adding a tag means adding
        // both a default and an argument in the same position.
        ScreenInfo(name, isoCode, window, body, flag, states, category, group, item, history, entries, label, items, primary, summary, details, subScreens, width, height)
            }
        21 -> {
            // CaptureParams mixes ints, a Rect, a long and a path string.
            val objectEndPos = ParcelDecoder.readObjectHeader(parcel)
        var width: Int = 0
        var duration: Int = 0
        var height: Int = 1
        // quality starts at 95 and height at 1. These are the values used when tags 4 and 3 are
        // absent.
        var quality: Int = 95
        var rect: Rect = Rect()
        var startTime: Int = 0
        var endTime: Int = 0
        var value: Long = 0L
        var path: String = ""
        while (parcel.dataPosition() < objectEndPos) {
            val field = parcel.readInt()
            val tag = 65535 and field
            when (tag) {
                1 -> width = ParcelDecoder.readIntField(parcel, field)
                2 -> duration = ParcelDecoder.readIntField(parcel, field)
                3 -> height = ParcelDecoder.readIntField(parcel, field)
                4 -> quality = ParcelDecoder.readIntField(parcel, field)
                // A null Rect is replaced with a new empty Rect(), the same value used when tag 5
                // is absent.
                5 -> rect = ParcelDecoder.readParcelableField(parcel, field, Rect.CREATOR) ?: Rect()
                6 -> startTime = ParcelDecoder.readIntField(parcel, field)
                7 -> endTime = ParcelDecoder.readIntField(parcel, field)
                8 -> value = ParcelDecoder.readLongField(parcel, field)
                9 -> path = ParcelDecoder.readStringField(parcel, field) ?: ""
                else -> ParcelDecoder.skipField(parcel, field)
            }
        }
        if (parcel.dataPosition() != objectEndPos) throw OverreadException(objectEndPos)
        // The arguments follow tag order 1 to 9.
        CaptureParams(width, duration, height, quality, rect, startTime, endTime, value, path)
            }
        22 -> {
            // TimeSyncInfo is two longs and a string.
            val objectEndPos = ParcelDecoder.readObjectHeader(parcel)
        var time: Long = 0L
        var offset: Long = 0L
        var serverTime: String = ""
        while (parcel.dataPosition() < objectEndPos) {
            val field = parcel.readInt()
            val tag = 65535 and field
            when (tag) {
                1 -> time = ParcelDecoder.readLongField(parcel, field)
                2 -> offset = ParcelDecoder.readLongField(parcel, field)
                3 -> serverTime = ParcelDecoder.readStringField(parcel, field) ?: ""
                else -> ParcelDecoder.skipField(parcel, field)
            }
        }
        if (parcel.dataPosition() != objectEndPos) throw OverreadException(objectEndPos)
        TimeSyncInfo(time, offset, serverTime)
            }
        23 -> {
            // Timerange is two longs and a string. It is also the element type of the ApkInfo
            // metadata list in kind 25.
            val objectEndPos = ParcelDecoder.readObjectHeader(parcel)
        var time: Long = 0L
        var start: Long = 0L
        var value: String = ""
        while (parcel.dataPosition() < objectEndPos) {
            val field = parcel.readInt()
            val tag = 65535 and field
            when (tag) {
                1 -> time = ParcelDecoder.readLongField(parcel, field)
                2 -> start = ParcelDecoder.readLongField(parcel, field)
                3 -> value = ParcelDecoder.readStringField(parcel, field) ?: ""
                else -> ParcelDecoder.skipField(parcel, field)
            }
        }
        if (parcel.dataPosition() != objectEndPos) throw OverreadException(objectEndPos)
        Timerange(time, start, value)
            }
        24 -> {
            // Token is two strings and a long time.
            val objectEndPos = ParcelDecoder.readObjectHeader(parcel)
        var refreshToken: String = ""
        var accessToken: String = ""
        var time: Long = 0L
        while (parcel.dataPosition() < objectEndPos) {
            val field = parcel.readInt()
            val tag = 65535 and field
            when (tag) {
                1 -> refreshToken = ParcelDecoder.readStringField(parcel, field) ?: ""
                2 -> accessToken = ParcelDecoder.readStringField(parcel, field) ?: ""
                3 -> time = ParcelDecoder.readLongField(parcel, field)
                else -> ParcelDecoder.skipField(parcel, field)
            }
        }
        if (parcel.dataPosition() != objectEndPos) throw OverreadException(objectEndPos)
        Token(refreshToken, accessToken, time)
            }
        25 -> {
            // ApkInfo uses fifteen tags. Its non-zero defaults are maxCount 1, filter 1 and action
            // "server".
            val objectEndPos = ParcelDecoder.readObjectHeader(parcel)
        var apiId: String = ""
        var errorMessage: String = ""
        var maxCount: Int = 1
        var path: String = ""
        var appId: String = ""
        var userId: String = ""
        var cmd: String = ""
        var id: String = ""
        var time: Long = 0L
        var filter: Int = 1
        var data: String = ""
        var metadata: List<Timerange> = EmptyLists.INSTANCE
        var title: Boolean = false
        var text: Boolean = false
        var action: String = "server"
        while (parcel.dataPosition() < objectEndPos) {
            val field = parcel.readInt()
            val tag = 65535 and field
            when (tag) {
                1 -> apiId = ParcelDecoder.readStringField(parcel, field) ?: ""
                2 -> errorMessage = ParcelDecoder.readStringField(parcel, field) ?: ""
                3 -> maxCount = ParcelDecoder.readIntField(parcel, field)
                4 -> path = ParcelDecoder.readStringField(parcel, field) ?: ""
                5 -> appId = ParcelDecoder.readStringField(parcel, field) ?: ""
                6 -> userId = ParcelDecoder.readStringField(parcel, field) ?: ""
                7 -> cmd = ParcelDecoder.readStringField(parcel, field) ?: ""
                8 -> id = ParcelDecoder.readStringField(parcel, field) ?: ""
                9 -> time = ParcelDecoder.readLongField(parcel, field)
                10 -> filter = ParcelDecoder.readIntField(parcel, field)
                11 -> data = ParcelDecoder.readStringField(parcel, field) ?: ""
                // Timerange.CREATOR decodes each metadata element. A null list becomes the shared
                // empty list.
                12 -> metadata = ParcelDecoder.readTypedListField(parcel, field, Timerange.CREATOR) ?: EmptyLists.INSTANCE
                13 -> title = ParcelDecoder.readBooleanField(parcel, field)
                14 -> text = ParcelDecoder.readBooleanField(parcel, field)
                // A null action string falls back to "server", not to an empty string, matching
                // the absent-tag default.
                15 -> action = ParcelDecoder.readStringField(parcel, field) ?: "server"
                else -> ParcelDecoder.skipField(parcel, field)
            }
        }
        if (parcel.dataPosition() != objectEndPos) throw OverreadException(objectEndPos)
        // The arguments follow tag numbers 1 to 15.
        ApkInfo(apiId, errorMessage, maxCount, path, appId, userId, cmd, id, time, filter, data, metadata, title, text, action)
            }
        26 -> {
            // UserInfo is a long at tag 1 and an id string at tag 2.
            val objectEndPos = ParcelDecoder.readObjectHeader(parcel)
        var address: Long = 0L
        var id: String = ""
        while (parcel.dataPosition() < objectEndPos) {
            val field = parcel.readInt()
            val tag = 65535 and field
            when (tag) {
                1 -> address = ParcelDecoder.readLongField(parcel, field)
                2 -> id = ParcelDecoder.readStringField(parcel, field) ?: ""
                else -> ParcelDecoder.skipField(parcel, field)
            }
        }
        if (parcel.dataPosition() != objectEndPos) throw OverreadException(objectEndPos)
        UserInfo(address, id)
            }
        27 -> {
            // WhiteApp defaults isPrimary to 1 and instance to true when tags 3 and 4 are absent.
            val objectEndPos = ParcelDecoder.readObjectHeader(parcel)
        var desc: String = ""
        var packageName: String = ""
        var isPrimary: Int = 1
        var instance: Boolean = true
        while (parcel.dataPosition() < objectEndPos) {
            val field = parcel.readInt()
            val tag = 65535 and field
            when (tag) {
                1 -> desc = ParcelDecoder.readStringField(parcel, field) ?: ""
                2 -> packageName = ParcelDecoder.readStringField(parcel, field) ?: ""
                3 -> isPrimary = ParcelDecoder.readIntField(parcel, field)
                4 -> instance = ParcelDecoder.readBooleanField(parcel, field)
                else -> ParcelDecoder.skipField(parcel, field)
            }
        }
        if (parcel.dataPosition() != objectEndPos) throw OverreadException(objectEndPos)
        // The constructor takes isPrimary first, ahead of desc and packageName, so its argument
        // order differs from tag order and must be kept when editing.
        WhiteApp(isPrimary, desc, packageName, instance)
            }
        28 -> {
            // WhiteList is a name plus a list of WhiteApp records.
            val objectEndPos = ParcelDecoder.readObjectHeader(parcel)
        var name: String = ""
        // Other branches reset a null list to the empty list. Here a null list is ignored, so with
        // a repeated tag 2 an earlier non-null list survives.
        var items: List<WhiteApp> = EmptyLists.INSTANCE
        while (parcel.dataPosition() < objectEndPos) {
            val field = parcel.readInt()
            val tag = 65535 and field
            when (tag) {
                1 -> name = ParcelDecoder.readStringField(parcel, field) ?: ""
                // A missing list keeps the previous value.
                2 -> ParcelDecoder.readTypedListField(parcel, field, WhiteApp.CREATOR)?.let { items = it }
                else -> ParcelDecoder.skipField(parcel, field)
            }
        }
        if (parcel.dataPosition() != objectEndPos) throw OverreadException(objectEndPos)
        // The items come from WhiteApp.CREATOR, or stay the shared empty list if no non-null list
        // was read.
        WhiteList(name, items)
            }
        else -> {
            // This branch handles every kind outside 0 to 28 and builds a ZoneInfo.
            val objectEndPos = ParcelDecoder.readObjectHeader(parcel)
        var name: String = ""
        var path: String = ""
        var type: String = ""
        var offset: Double = 0.0
        var end: Double = 0.0
        while (parcel.dataPosition() < objectEndPos) {
            val field = parcel.readInt()
            val tag = 65535 and field
            when (tag) {
                1 -> name = ParcelDecoder.readStringField(parcel, field) ?: ""
                2 -> path = ParcelDecoder.readStringField(parcel, field) ?: ""
                3 -> type = ParcelDecoder.readStringField(parcel, field) ?: ""
                // Doubles are read directly after checkFieldSize confirms the field holds 8 bytes.
                // Tags 4 and 5 follow the same pattern.
                4 -> { ParcelDecoder.checkFieldSize(parcel, field, 8); offset = parcel.readDouble() }
                5 -> { ParcelDecoder.checkFieldSize(parcel, field, 8); end = parcel.readDouble() }
                else -> ParcelDecoder.skipField(parcel, field)
            }
        }
        if (parcel.dataPosition() != objectEndPos) throw OverreadException(objectEndPos)
        // The arguments follow tag order: name, path, type, offset, end.
        ZoneInfo(name, path, type, offset, end)
            }
    }
    /**
     * The kind-to-type mapping must match createAny branch for branch, including the else case
     * mapping to ZoneInfo. The array's runtime element class is the concrete type, and its slots
     * all start null.
     */
    override fun newArray(size: Int): Array<T?> = (when (kind) {
        0 -> arrayOfNulls<AppInfo>(size)
        1 -> arrayOfNulls<ClientInfo>(size)
        2 -> arrayOfNulls<ConfigInfo>(size)
        3 -> arrayOfNulls<Version>(size)
        4 -> arrayOfNulls<DispatchVersion>(size)
        5 -> arrayOfNulls<DnsInfo>(size)
        6 -> arrayOfNulls<Device>(size)
        7 -> arrayOfNulls<Env>(size)
        8 -> arrayOfNulls<EnvInfo>(size)
        9 -> arrayOfNulls<EventFile>(size)
        10 -> arrayOfNulls<FatalError>(size)
        11 -> arrayOfNulls<Delay>(size)
        12 -> arrayOfNulls<Node>(size)
        13 -> arrayOfNulls<Lookup>(size)
        14 -> arrayOfNulls<NetCoreConfig>(size)
        15 -> arrayOfNulls<OnOff>(size)
        16 -> arrayOfNulls<OnOffs>(size)
        17 -> arrayOfNulls<ProxyInfo>(size)
        18 -> arrayOfNulls<ScreenFetchState>(size)
        19 -> arrayOfNulls<SubScreenInfo>(size)
        20 -> arrayOfNulls<ScreenInfo>(size)
        21 -> arrayOfNulls<CaptureParams>(size)
        22 -> arrayOfNulls<TimeSyncInfo>(size)
        23 -> arrayOfNulls<Timerange>(size)
        24 -> arrayOfNulls<Token>(size)
        25 -> arrayOfNulls<ApkInfo>(size)
        26 -> arrayOfNulls<UserInfo>(size)
        27 -> arrayOfNulls<WhiteApp>(size)
        28 -> arrayOfNulls<WhiteList>(size)
        else -> arrayOfNulls<ZoneInfo>(size)
    }) as Array<T?>
}
