package app.console

import android.text.TextUtils
import android.util.Log
import app.network2.NetworkHelper
import app.network2.formatAddress
import app.network2.parseInet4Address
import java.io.IOException
import java.net.InetAddress
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.ConnectionConfig
import net.IpAddressConfig
import net.IpAssignment
import net.LinkAddressFactory

/**
 * The defaults let partial input decode. mode must be "dhcp" or "static", compared
 * case-sensitively, or toNetConfig throws.
 */
@Serializable
@SerialName("com.dorsazo.server.shell.EthConfigHandler.IpConfig")
data class IpConfig(
    val mode: String = "dhcp",
    val ip: String = "", // 如：10.0.0.101
    val prefix: Int = 24,
    val gate: String = "", // 如：10.0.0.1
    val dns: List<String> = emptyList() // 如：10.0.0.1，1.1.1.1
) {

    companion object {
        val DEFAULT: IpConfig = IpConfig()

        /**
         * A null config or an unknown assignment maps to DEFAULT, which is DHCP.
         */
        fun toIpConfig(c: ConnectionConfig?): IpConfig {
            if (c == null) {
                return DEFAULT
            }
            return when (c.ipAssignment) {
                IpAssignment.STATIC -> {
                    val ai = c.ipConfig
                    EthConfigCmd.info.run {
                        IpConfig(
                            "static",
                            ai.linkAddress.address.formatAddress(),
                            ai.linkAddress?.prefixLength ?: -1,
                            ai.gateway.formatAddress(),
                            ai.dnsServers.map { it.formatAddress() }
                        )
                    }
                }
                IpAssignment.DHCP -> {
                    // Equal to DEFAULT, since DHCP carries no address data.
                    IpConfig()
                }
                else -> DEFAULT
            }
        }
    }

    @Throws(IOException::class)
    fun toNetConfig(): ConnectionConfig {
        if ("dhcp" == mode) {
            return ConnectionConfig(IpAssignment.DHCP, null)
        } else if ("static" == mode) {
            val result = IpAddressConfig()
            if (TextUtils.isEmpty(ip)) {
                throw IOException("Must has ip param!")
            }
            val ipAddress = EthConfigCmd.info.run { ip.parseInet4Address() } ?: throw IOException("Invalid ip address:$ip")
            // An IPv4 prefix must lie in 0..32. A prefix of -1 from toIpConfig is rejected here.
            if (prefix < 0 || prefix > 32) {
                throw IOException("Invalid prefix:$prefix")
            }
            result.linkAddress = LinkAddressFactory.create(ipAddress, prefix)
            if (gate.isEmpty()) {
                try {
                    val netInfo = NetworkHelper.applyPrefixMask(ipAddress, prefix)
                    val gw = netInfo.address
                    gw[gw.size - 1] = (gw[gw.size - 1] + 1).toByte()
                    result.gateway = InetAddress.getByAddress(gw)
                } catch (e: Throwable) {
                    // Any failure is rethrown as IOException, so callers only need to handle one
                    // exception type.
                    throw IOException("Can't get default gateway:${Log.getStackTraceString(e)}")
                }
            } else {
                result.gateway = gate.parseInet4Address() ?: throw IOException("Invalid gateway:$gate")
            }
            // With no DNS given, the gateway becomes the only DNS server.
            if (dns.isEmpty()) {
                result.dnsServers.add(result.gateway)
            } else {
                // Blank entries are dropped, and one invalid non-blank entry fails the whole
                // config. If every entry is blank, the gateway is used instead.
                val dnsServers = dns.filter { it.trim().isNotEmpty() }.map {
                    EthConfigCmd.info.run { it.parseInet4Address() } ?: throw IOException("Invalid dns:$it")
                }
                if (dnsServers.isEmpty()) {
                    result.dnsServers.add(result.gateway)
                } else {
                    result.dnsServers.addAll(dnsServers)
                }
            }
            return ConnectionConfig(IpAssignment.STATIC, result)
        }
        throw IOException("unknown ip config:$mode")
    }

    /**
     * Prints the configured strings, not parsed values, so an omitted gateway prints empty.
     */
    override fun toString(): String {
        return if ("dhcp" == mode) {
            "{dhcp}"
        } else if ("static" == mode) {
            "{static, ip:$ip/$prefix, gateway:$gate, dns:$dns}"
        } else "{unknow}"
    }
}
