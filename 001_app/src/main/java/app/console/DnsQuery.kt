package app.console

import app.dns.DnsResolver
import app.dns.HttpDns
import app.dns.NormalDns
import app.netcore.NetCore
import app.shell.CancellableTask
import com.dorsazo.data.DnsInfo
import java.io.IOException

class DnsQuery(
    val timeout: Long,
    val server: String,
    val domain: String,
    info: String
) : CancellableTask(info) {

    @Throws(IOException::class)
    fun query(): DnsInfo {
        // An empty server means the NetCore resolver is used, with the timeout passed in
        // milliseconds.
        if (server.isEmpty()) {
            return NetCore.getInstance().resolveDns(timeout, domain)
        }
        val resolver: DnsResolver
        if (server.startsWith("dns://")) {
            resolver = NormalDns(server.substring("dns://".length))
        } else if (server.startsWith("http://")) {
            resolver = HttpDns(server.substring("http://".length))
        } else {
            throw IOException("Unsupported dns server: $server")
        }
        return resolver.resolve(timeout.toInt(), domain)
    }

    override fun onAbort(byWho: String) {
        // No cleanup needed on abort.
    }
}
