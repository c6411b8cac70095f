package cmds

import android.content.Context
import android.net.ConnectivityManager
import app.runtime.AppGlobals
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import com.dorsazo.module.shell.CmdInfo
import java.net.NetworkInterface

/** "net": the active network, its dns and routes, and every interface with its addresses. */
class NetCmd(info: CmdInfo) : BaseCommand(info, null) {
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        val cm = AppGlobals.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val sb = StringBuilder()
        val active = cm.activeNetwork
        if (active == null) {
            sb.append("No active network\n")
        } else {
            val caps = cm.getNetworkCapabilities(active)
            val lp = cm.getLinkProperties(active)
            sb.append("active: ").append(active).append(' ').append(lp?.interfaceName).append('\n')
            sb.append("  caps: ").append(caps).append('\n')
            if (lp != null) {
                sb.append("  addresses: ").append(lp.linkAddresses.joinToString(", ")).append('\n')
                sb.append("  dns: ").append(lp.dnsServers.joinToString(", ") { it.hostAddress ?: "" }).append('\n')
                sb.append("  routes: ").append(lp.routes.joinToString(", ")).append('\n')
            }
        }
        for (ni in NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList()) {
            sb.append(ni.name).append(if (ni.isUp) " up" else " down")
            val mac = ni.hardwareAddress
            if (mac != null) sb.append(' ').append(mac.joinToString(":") { String.format("%02x", it) })
            sb.append(": ").append(ni.interfaceAddresses.joinToString(", ") { "${it.address.hostAddress}/${it.networkPrefixLength}" })
            sb.append('\n')
        }
        context.info(sb.toString())
    }

    companion object {
        @JvmField
        val INFO = CmdInfo("net", "Show network state", "net (no args)")
    }
}
