/*
 * Decides whether the device sits in a trusted local network by tracing the route to the API host
 * and challenging local hops. execute resolves the host of the first configured base URL, traces
 * toward its first IP, and returns the first derived address that passes a signed challenge. Every
 * failure surfaces as NetCoreException through failCheck. findTrustedHost collects one formatted
 * line per hop into traceLines, which execute hands to the trust-env manager in its finally block
 * whether the check succeeds or fails. isTrustedHost sends a fresh random token and verifies the
 * reply's RSA signature over the exact request body, using a public key read from app assets.
 */
package app.core

import android.net.Uri
import android.os.Build
import android.util.Base64
import app.pkg2.AppUtils
import app.binding.ParcelDecoder
import app.net2.NetDeviceHelper
import app.device2.TraceHop
import app.json.JsonUtils
import app.netcore.EngineBase
import app.netcore.NetCore
import app.netcore.NetCoreException
import sorting.ActionBuilder
import com.dorsazo.trace.TracePath
import java.io.IOException
import java.net.HttpURLConnection
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.ArrayList
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json

class TrustEnvChecker() : EngineBase("check_trust_env") {
    /**
     * Formatted hop lines in the order they were probed; execute passes this same list to
     * onTraceResult.
     */
    private val traceLines: ArrayList<String> = ArrayList<String>();

    override fun execute(engine: NetCore): String {
        val lst = this.traceLines
        val logAction = "requestApi"
        if (ParcelDecoder.isLogEnabled()) {
            ParcelDecoder.logWarning("TrustEnv", null, "$logAction enter", null)
        }
        // A missing host in the parsed URL fails the check before any DNS lookup.
        val host: String =
            Uri.parse(engine.getEnvInfo(30000L).envList[0].baseUrls[0]).getHost()
                ?: failCheck("lookup failed")
        val ips: List<String> = engine.resolveDns(30000L, host).ips
        if (ips.isEmpty()) {
            // 这个api域名居然解析不出来
            failCheck("lookup failed")
        }
        try {
            if (ParcelDecoder.isLogEnabled()) {
                ParcelDecoder.logWarning(
                    "TrustEnv",
                    null,
                    "$logAction start apiCheckByTrace: " + ips[0] + "...",
                    null
                )
            }
            // Only the first resolved address is traced.
            return findTrustedHost(ips[0])
        } catch (e: Throwable) {
            if (ParcelDecoder.isLogEnabled()) {
                ParcelDecoder.logWarning(
                    "TrustEnv",
                    e,
                    "$logAction failed: $e",
                    null
                )
            }
            // Rethrown after logging so callers still see the failure; the finally block below
            // runs either way.
            throw e
        } finally {
            ActionBuilder.trustEnvManager().onTraceResult(lst)
        }
    }

    private fun findTrustedHost(target: String): String {
        val traceRoute = TracePath.create(target) ?: failCheck(
            "create trace failed"
        )
        // 查找服务器地址
        var trusted: Boolean
        // TTLs 1 to 15; running out of hops without a trusted answer ends in the failCheck below.
        for (ttl in 1..<16) {
            val cycle: ArrayList<TraceHop> = traceRoute.probe(
                ttl,
                150L
            )
            // An empty probe at any TTL aborts the whole check, not just that hop.
            if (cycle.isEmpty()) {
                failCheck("trace ttl[" + ttl + "] failed")
            }
            for (item in cycle) {
                // The checks run in this order and the first match wins; an address that matches
                // none of them is treated as public.
                val type = if (item.address.isAnyLocalAddress) {
                    "any"
                } else if (item.address.isSiteLocalAddress) {
                    "local"
                } else if (item.address.isLoopbackAddress) {
                    "loop"
                } else if (item.address.isLinkLocalAddress) {
                    "link"
                } else {
                    "public"
                }

                val desc = String.format(
                    Locale.CHINA,
                    "%3d| %6s|%3d.%03d| %15s| %s",
                    ttl,
                    type,
                    item.rtt / 1000,
                    item.rtt % 1000,
                    item.address.hostAddress,
                    item.hostName
                )
                ParcelDecoder.logWarning(
                    "TrustEnv",
                    null,
                    "ApiCheckTrustEnv~ " + desc,
                    null
                )
                traceLines.add(desc)

                // A public hop met before any trusted local hop ends the check at once.
                if (type == "public") {
                    // 不允许公网服务器使用
                    failCheck("host not found")
                }
                if (type == "local") {
                    val hostAddress: String = item.address.hostAddress!!
                    val pos = hostAddress.lastIndexOf('.').plus(1)
                    val nHostAddress: String = hostAddress.substring(0, pos) + "233"
                    // A false result or a NetCoreException moves on to the next hop; any other
                    // exception propagates out of execute.
                    try {
                        trusted = isTrustedHost(
                            nHostAddress
                        )
                        if (ParcelDecoder.isLogEnabled()) {
                            ParcelDecoder.logWarning(
                                "TrustEnv",
                                null,
                                "ApiCheckTrustEnv~ check on $nHostAddress, timeout: 1500, rst: $trusted",
                                null
                            )
                        }
                        if (trusted) {
                            return nHostAddress
                        }
                    } catch (e: NetCoreException) {
                        if (ParcelDecoder.isLogEnabled()) {
                            ParcelDecoder.logWarning(
                                "TrustEnv",
                                null,
                                "ApiCheckTrustEnv~ check on $nHostAddress, timeout: 1500, rst: $e",
                                null
                            )
                        }
                    }
                    // 此地址校验不工作，继续校验下一个
                }
            }
        }
        failCheck("end by host not found")
    }

    companion object {
        /**
         * Returns true only if the reply's signature verifies. HTTP, transport and parse failures
         * throw NetCoreException, while a missing key asset or a verification error returns false.
         */
        fun isTrustedHost(hostAddress: String): Boolean {
            // Built from the shared NetCore client, but each call is capped at 1500 ms.
            val client: OkHttpClient = NetCore.get().getHttpClient(30000L).newBuilder()
                .callTimeout(1500L, TimeUnit.MILLISECONDS)
                .build()
            val random = SecureRandom()
            // Because the token is new on each call, a signature over an earlier request body will
            // not verify against this one.
            val token: Long = random.nextLong()
            val json = ("{\"token\":\"" + token + "\", " + "\"model\":\"" + Build.MODEL + "\", "
                    + "\"version\":\"" + Build.VERSION.INCREMENTAL + "\"}")
            val k: RequestBody = json.toRequestBody(null)
            val request: Request = Request.Builder()
                .url("http://$hostAddress:9999/env-check")
                .post(k)
                .build()
            val resp: Response
            try {
                resp = client.newCall(request).execute()
            } catch (e: IOException) {
                throw NetCoreException(2, 0, e.toString(), e)
            }
            val code: Int = resp.code
            val body: ResponseBody? = resp.body
            try {
                // A non-200 reply throws NetCoreException(5, code, body text) and never reaches
                // verification.
                if (code != HttpURLConnection.HTTP_OK) {
                    val msg: String = body?.string() ?: ""
                    throw NetCoreException(5, code, msg, null)
                }
                val msg: String = body?.string() ?: ""
                val checkRst: CheckRst = try {
                    // Unknown keys in the reply are ignored, and a malformed reply becomes
                    // NetCoreException(2).
                    Json { ignoreUnknownKeys = true }
                        .decodeFromString(CheckRst.serializer(), msg)
                } catch (e: IllegalArgumentException) {
                    throw NetCoreException(2, 0, e.toString(), e)
                }
                val pem: String = AppUtils.readAssetText("verify_public.pem") ?: return false
                val publicKey: PublicKey? = verifyPublic(pem)

                // the signature arrives as a hex string
                val rst: String = checkRst.rst
                // Each pair of hex digits becomes one byte, so "a1" gives high 10 and low 1, which
                // makes byte 0xA1. With an odd length the last digit is dropped, and any non-hex
                // digit is taken as -1.
                val sig = ByteArray(rst.length / 2)
                for (i in 0 until rst.length - 1 step 2) {
                    var high: Int = Character.digit(rst.get(i).toInt(), 16)
                    if (high < 0) {
                        high = -1
                    }
                    var low = Character.digit(
                        rst.get(i + 1).toInt(), 16
                    )
                    if (low < 0) {
                        low = -1
                    }
                    sig[i / 2] = ((high shl 4) + low).toByte()
                }
                // The signed data must be exactly the JSON string sent above, in UTF-8, token
                // included.
                val data: ByteArray = json.toByteArray(Charsets.UTF_8)
                try {
                    val signature: Signature = Signature.getInstance("SHA256withRSA")
                    // A null key from verifyPublic fails here and, like any verification error,
                    // returns false.
                    signature.initVerify(publicKey)
                    signature.update(data)
                    return signature.verify(sig)
                } catch (e: Exception) {
                    e.printStackTrace()
                    return false
                }
            } catch (e: IOException) {
                throw NetCoreException(2, 0, e.toString(), e)
            } finally {
                // Closes the response on every path, including the early false return when the key
                // asset is missing.
                resp.close()
            }
        }

        /**
         * Strips the PEM armour lines and all whitespace, Base64-decodes the rest and reads it as
         * an X.509 RSA public key; any failure returns null.
         */
        fun verifyPublic(pem: String): PublicKey? {
            var pem: String = pem
            try {
                pem = pem.replace("-----BEGIN PUBLIC KEY-----", "")
                pem = pem.replace("-----END PUBLIC KEY-----", "")
                val pattern: Pattern = Pattern.compile("\\s")
                val matcher: Matcher = pattern.matcher(pem)
                pem = matcher.replaceAll("")
                val keyBytes: ByteArray = Base64.decode(pem, Base64.DEFAULT)
                val keySpec: X509EncodedKeySpec = X509EncodedKeySpec(keyBytes)
                val kf: KeyFactory = KeyFactory.getInstance("RSA")
                return kf.generatePublic(keySpec)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        /**
         * Returns Nothing, so it can end an elvis expression or a branch; every check failure uses
         * first argument 2 with code 0.
         */
        fun failCheck(msg: String): Nothing {
            throw NetCoreException(2, 0, msg, null)
        }
    }
}
