/*
 * Gathers network facts for the app: getLinkInfo reads the active connection's type, name, IPv4
 * address, prefix, gateway and DNS servers into a LinkInfo, while the MAC, masking, IPv4 parsing,
 * asset reading and time formatting helpers stand alone. Per-UID traffic takes two calls in order:
 * getDataLayerSnapshot reaches a hidden NetworkStatsManager method by reflection, then
 * sumTrafficByTag reads the private rxBytes, rxPackets and tag arrays of that snapshot, also by
 * reflection. The reflected members are looked up lazily on first use and reused afterwards. The
 * only shared mutable value is calendar, which formatTime guards by synchronizing on the object.
 */
package app.network2

import android.content.Context
import android.content.res.AssetManager
import android.net.ConnectivityManager
import android.net.NetworkStats
import android.net.wifi.WifiManager
import android.os.Build
import android.os.SystemProperties
import android.text.TextUtils
import app.runtime.AppGlobals
import app.util4.Helpers
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.net.UnknownHostException
import java.util.Calendar
import java.util.Locale

object NetworkHelper {
    /**
     * Resolved on the first access to value; if the class or method lookup throws, Kotlin's lazy
     * retries on the next access instead of caching the failure.
     */
    private val snapshotMethod = lazy {
        Class.forName("android.net.NetworkStatsManager")
            .getDeclaredMethod(
                "getDataLayerSnapshotForUid",
                Context::class.java
            )
    }
    /**
     * Field lookups are made accessible once here, so each sumTrafficByTag call only pays for the
     * get calls.
     */
    private val rxBytesField = lazy { NetworkStats::class.java.getDeclaredField("rxBytes").apply { isAccessible = true } }
    private val rxPacketsField =
        lazy { NetworkStats::class.java.getDeclaredField("rxPackets").apply { isAccessible = true } }
    private val tagField = lazy { NetworkStats::class.java.getDeclaredField("tag").apply { isAccessible = true } }

    /**
     * Shared (rx bytes, rx packets) result for a null snapshot or any reflection failure, so
     * callers always get a pair and never null.
     */
    private val emptyStats: Pair<Long, Long> = Pair(0L, 0L)

    fun getDataLayerSnapshot(): NetworkStats? {
        return runCatching {
            // The method is invoked with a null receiver, i.e. as a static method, with the
            // application context as its only argument; a missing class or method, an invocation
            // error or a failed cast all land in getOrElse.
            snapshotMethod.value.invoke(null, AppGlobals.getAppContext()) as NetworkStats
        }.getOrElse {
            Helpers.log("net", null, "getDataLayerSnapshot error: $it", null)
            null
        }
    }

    /**
     * Reads the type and name from the active NetworkInfo, then takes the first IPv4 address
     * either from LinkProperties (API 23+) or by scanning NetworkInterface; any path that finds no
     * IPv4 address ends at LinkInfo.EMPTY.
     */
    fun getLinkInfo(context: Context): LinkInfo {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val networkInfo = connectivityManager.activeNetworkInfo
        if (networkInfo == null) {
            return LinkInfo.EMPTY
        }

        var name = networkInfo.extraInfo ?: "null"
        // Types other than Wi-Fi and Ethernet still go on to the address lookup; only the type
        // string becomes "unknow".
        val networkType = when (networkInfo.type) {
            ConnectivityManager.TYPE_WIFI -> {
                val wifiManager =
                    AppGlobals.getAppContext().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                // on Wi-Fi the SSID is used as the name
                name = wifiManager.connectionInfo?.ssid ?: "null"
                "wifi"
            }
            ConnectivityManager.TYPE_ETHERNET -> {
                "ethernet"
            }
            else -> {
                "unknow"
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Even with a non-null NetworkInfo, a missing active Network handle yields EMPTY
            // rather than a partial record.
            val networkId = connectivityManager.activeNetwork ?: return LinkInfo.EMPTY
            val linkProperties = connectivityManager.getLinkProperties(networkId)
            val linkAddresses = linkProperties?.linkAddresses
            if (linkProperties == null || linkAddresses.isNullOrEmpty()) {
                return LinkInfo.EMPTY
            }
            // Only the first IPv4 address is reported; an IPv6-only link falls out of this loop
            // and returns EMPTY at the end.
            for (linkAddress in linkAddresses) {
                if (linkAddress.address is Inet4Address) {
                    val ip = (linkAddress.address as Inet4Address).hostAddress
                    val prefix = linkAddress.prefixLength

                    // first route gateway that is not an unspecified address
                    var gateway = ""
                    linkProperties.routes?.let { routes ->
                        for (route in routes) {
                            // Routes with no gateway are skipped; if none qualifies, gateway stays
                            // the empty string.
                            val gateway2 = route.gateway?.hostAddress ?: continue
                            if (gateway2 != "::" && gateway2 != "0.0.0.0") {
                                gateway = gateway2
                                break
                            }
                        }
                    }

                    // DNS servers are not filtered by family, so IPv6 resolvers can appear next to
                    // IPv4 ones.
                    val collection = linkProperties.dnsServers.map { it.hostAddress }

                    return LinkInfo(
                        networkType,
                        name,
                        ip,
                        prefix,
                        gateway,
                        collection
                    )
                }
            }
        } else {
            // Fallback below API 23: returns the first interface, in enumeration order, that is
            // named, up, not loopback, not virtual and not point-to-point and has an IPv4 address;
            // the gateway is always "" here and DNS comes from the net.dns1 and net.dns2 system
            // properties, with empty values left out.
            try {
                val interfaces = NetworkInterface.getNetworkInterfaces()
                while (interfaces.hasMoreElements()) {
                    val networkInterface = interfaces.nextElement()
                    if (!TextUtils.isEmpty(networkInterface.name) && networkInterface.isUp && !networkInterface.isLoopback && !networkInterface.isVirtual && !networkInterface.isPointToPoint) {
                        val interfaceAddresses = networkInterface.interfaceAddresses
                        if (interfaceAddresses == null || interfaceAddresses.isEmpty()) {
                            continue
                        }
                        for (interfaceAddress in interfaceAddresses) {
                            if (interfaceAddress.address is Inet4Address) {
                                val dns1 = SystemProperties.get("net.dns1")
                                val dns2 = SystemProperties.get("net.dns2")
                                val dns = ArrayList<String>()
                                if (dns1.isNotEmpty()) {
                                    dns.add(dns1)
                                }
                                if (dns2.isNotEmpty()) {
                                    dns.add(dns2)
                                }
                                return LinkInfo(
                                    networkType,
                                    name,
                                    interfaceAddress.address.hostAddress,
                                    interfaceAddress.networkPrefixLength.toInt(),
                                    "",
                                    dns
                                )
                            }
                        }
                    }
                }
            } catch (e: SocketException) {
                // A failed interface enumeration is only printed; control reaches the final EMPTY
                // return.
                e.printStackTrace()
            }
        }

        return LinkInfo.EMPTY
    }

    /**
     * Looks up the interface whose display name is wlan0 and renders its hardware address as
     * colon-separated lowercase hex, e.g. bytes 02 AB 3C becomes "02:ab:3c"; null when the
     * interface is absent, has no hardware address or reading it fails.
     */
    fun getWlanMacAddress(): String? {
        val interfaceName = "wlan0"
        if (!TextUtils.isEmpty(interfaceName)) {
            try {
                val en = NetworkInterface.getNetworkInterfaces()
                while (en.hasMoreElements()) {
                    val mInterfaceNew = en.nextElement()
                    if (interfaceName.equals(mInterfaceNew.displayName)) {
                        try {
                            val hardwareAddress: ByteArray? = mInterfaceNew.hardwareAddress
                            if (hardwareAddress == null) {
                                return null
                            }
                            val stringBuilder = StringBuilder()
                            for (b in hardwareAddress) {
                                // For a Byte argument %02X prints the unsigned value, so a
                                // negative byte such as 0xAB comes out as "AB", not a
                                // sign-extended form.
                                stringBuilder.append(String.format("%02X:", b))
                            }
                            if (stringBuilder.isNotEmpty()) {
                                // Drops the trailing colon; an empty hardware address gives "".
                                stringBuilder.deleteCharAt(stringBuilder.length - 1)
                            }

                            return stringBuilder.toString().lowercase(Locale.CHINA)
                        } catch (e: SocketException) {
                            e.printStackTrace()
                        }
                        // Reached only when reading the matching interface failed; no other
                        // interface is tried.
                        break
                    }
                }
            } catch (e: SocketException) {
                e.printStackTrace()
            }
        }
        return null
    }

    @Throws(UnknownHostException::class)
    fun applyPrefixMask(address: Inet4Address, prefixLength: Int): InetAddress {
        val addrBytes = address.address
        var bits = prefixLength
        val maskBytes = ByteArray(addrBytes.size)
        for (i in maskBytes.indices) {
            if (bits >= 8) {
                maskBytes[i] = 0xFF.toByte()
                bits -= 8
            } else if (bits > 0) {
                // Partial byte: with 4 bits left, 0xFF shl 4 is 0xFF0, and toByte keeps the low 8
                // bits, 0xF0.
                maskBytes[i] = (0xFF shl (8 - bits)).toByte()
                bits = 0
            } else {
                maskBytes[i] = 0
            }
        }

        for (i in addrBytes.indices) {
            // Both bytes are sign-extended the same way by toInt, so the AND followed by toByte
            // keeps exactly the low 8 bits of the masked byte.
            addrBytes[i] = (addrBytes[i].toInt() and maskBytes[i].toInt()).toByte()
        }

        return InetAddress.getByAddress(addrBytes)

    }

    /**
     * Sums received bytes and packets over every snapshot row whose tag equals targetTag, e.g.
     * tags [0,5,5], rxBytes [100,20,30], rxPackets [1,2,3] and tag 5 give (50, 5); returns (0, 0)
     * for a null snapshot or when any reflective read, cast or index fails.
     */
    fun sumTrafficByTag(info: NetworkStats?, targetTag: Int): Pair<Long, Long> {
        if (info == null) {
            return emptyStats
        }

        try {
            val rxBytesArr = rxBytesField.value.get(info) as LongArray
            val rxPacketsArr = rxPacketsField.value.get(info) as LongArray
            val tagArr = tagField.value.get(info) as IntArray

            var totalRx = 0L
            var totalPackets = 0L

            val n = tagArr.size

            // The row count is taken from the tag array; an rx array shorter than it throws inside
            // the try and the method returns emptyStats.
            for (i in 0..<n) {
                if (tagArr[i] == targetTag) {
                    totalRx += rxBytesArr[i]
                    totalPackets += rxPacketsArr[i]
                }
            }

            return Pair(totalRx, totalPackets)
        } catch (e: Throwable) {
            e.printStackTrace()
        }


        return emptyStats
    }

    /**
     * Strict form of parseIpv4OrNull that throws IllegalArgumentException, carrying the input,
     * instead of returning null.
     */
    fun parseIpv4(addrStr: String?): InetAddress {
        val addr = parseIpv4OrNull(addrStr)
        require(addr != null) {
            "Not a numeric address: $addrStr"
        }
        return addr
    }

    fun parseIpv4OrNull(addrStr: String?): InetAddress? {
        if (addrStr == null) return null
        val trimmed = addrStr.trim()
        val parts = trimmed.split(".")
        if (parts.size != 4) return null
        val address = ByteArray(4)
        for (i in 0..3) {
            try {
                val intPart = parts[i].toInt()
                if (intPart < 0 || intPart > 255) {
                    return null
                }
                // Values 128..255 become negative bytes with the same bit pattern, e.g. 200 is
                // stored as -56, which getByAddress reads back as 200.
                address[i] = intPart.toByte()
            } catch (ex: Throwable) {
                return null
            }
        }

        try {

            return InetAddress.getByAddress(address)
        } catch (e: UnknownHostException) {
            return null
        }
    }


    /**
     * Returns the asset's lines concatenated with no separator, so "a" and "b" on two lines become
     * "ab"; an open or read IOException propagates after the reader is closed.
     */
    @Throws(IOException::class)
    fun readAssetText(assetManager: AssetManager, assetName: String): String {
        val stringBuilder = StringBuilder()

        var reader: BufferedReader? = null
        try {
            reader = BufferedReader(InputStreamReader(assetManager.open(assetName)))
            var text: String?
            while ((reader.readLine().also { text = it }) != null) {
                // lines starting with "//" are skipped, text after '#' is dropped
                if (text!!.trim().startsWith("//")) {
                    continue
                }
                val substring: String = text!!
                // The '#' cut applies to the untrimmed line, so "x # note" keeps "x " including
                // its trailing space.
                val indexOfChar = substring.indexOf('#')
                if (indexOfChar != -1) {
                    text = substring.substring(0, indexOfChar)
                }
                stringBuilder.append(text)
            }
        } finally {
            Helpers.closeQuietly(reader)
        }
        return stringBuilder.toString()
    }

    /**
     * Single Calendar in the default time zone shared by all formatTime calls, which is why that
     * method is synchronized.
     */
    val calendar: Calendar = Calendar.getInstance()

    @Synchronized
    fun formatTime(time: Long): String {
        // Calendar.MONTH is zero-based, hence the +1 below; a fixed locale keeps the digits
        // independent of the device's default locale, e.g. 0 in a UTC zone gives "1970/01/01
        // 00:00:00".
        calendar.timeInMillis = time
        return String.format(
            Locale.CHINA,
            "%04d/%02d/%02d %02d:%02d:%02d",
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH),
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            calendar.get(Calendar.SECOND)
        )
    }
}
