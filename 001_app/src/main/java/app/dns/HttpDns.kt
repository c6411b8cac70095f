/*
 * Resolves a domain by querying an HTTP endpoint on host, whose reply body holds
 * semicolon-separated IPs, a comma, then a TTL in seconds. resolve builds a GET request and runs
 * it on the shared 2000 ms client, or on a derived client for any other timeout. It then validates
 * and parses the body and returns a DnsInfo whose expiry is on the uptime clock. Any IOException
 * leaving the try block is rethrown as a DnsException, and the response is closed on every path.
 */
package app.dns

import android.os.SystemClock
import app.util.closeQuietly
import app.binding.ParcelDecoder.Companion.logVerbose
import okhttp3.OkHttpClient
import okhttp3.Response
import java.util.concurrent.TimeUnit
import com.dorsazo.data.DnsInfo
import java.io.IOException
import util.CreatorLookup

class HttpDns(val host: String) : DnsResolver {
    val client = OkHttpClient.Builder().apply {
        connectTimeout(2000L, TimeUnit.MILLISECONDS)
        readTimeout(2000L, TimeUnit.MILLISECONDS)
        writeTimeout(2000L, TimeUnit.MILLISECONDS)
    }.build()

    @Throws(IOException::class)
    override fun resolve(timeoutInMillis: Int, domain: String): DnsInfo {
        val req = CreatorLookup(2).apply {
            get()
            url("http://$host/d?ttl=1&dn=$domain")
        }.build()
        val timeout = timeoutInMillis.toLong()
        var client_ = client
        var resp: Response? = null
        try {
            // The default client uses 2000 ms; build a dedicated one for any other timeout
            if (timeout != 2000L) {
                // newBuilder shares the shared client's resources, so only the three timeouts
                // differ.
                client_ = client_.newBuilder().apply {
                    connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    readTimeout(timeout, TimeUnit.MILLISECONDS)
                    writeTimeout(timeout, TimeUnit.MILLISECONDS)
                }.build()
            }
            resp = client_.newCall(req).execute()
            val rcode = resp.code
            if (rcode != 200) {
                throw DnsException("Dns response code error:$rcode")
            }
            // A missing body yields DnsInfo.EMPTY rather than an error.
            val body = resp.body ?: return DnsInfo.EMPTY
            // contentLength is -1 when the length is unknown, so such bodies pass this check.
            if (body.contentLength() > 1024) {
                throw DnsException("Response too big: ${body.contentLength()}")
            }
            val infos =
                body.string().split(',')//对内容进行解析 域名拆分成 ttl和ip
            if (infos.size != 2) {
                throw DnsException("Wrong response: $infos")
            }
            val ttl =
                infos[1].toIntOrNull() ?: throw DnsException("Can't parse ttl: ${infos[1]}")
            val ips = infos[0].split(';').filter { it.isNotBlank() }//获得ip
            if (ips.isEmpty()) {
                throw DnsException("No ip found: ${infos[0]}")
            }
            logVerbose("ddd", null, "domain: $domain, ips:$ips", null)

            // Expiry is measured on the uptime clock, so ttl 60 means now plus 60000 ms.
            return DnsInfo(domain, ips, SystemClock.uptimeMillis() + ttl * 1000, "http://$host")
        } catch (e: IOException) {
            throw if (e is DnsException) e else DnsException("${e.message}")
        } finally {
            resp.closeQuietly()
        }
    }

    override fun toString(): String {
        return "HttpDns[$host]"
    }
}
