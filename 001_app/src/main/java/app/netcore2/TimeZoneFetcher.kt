/*
 * Produces a TimezoneInfo and reuses the previous result when the network appears unchanged.
 * execute first discovers the public IP by tracing hops toward the resolved address of the first
 * GC lookup node. It then compares that IP and the network token with oldInfo, and queries the geo
 * API through ResponseParser(0) only when they differ. Environments named in SPECIAL_ENV_NAMES
 * turn any query failure into code 6 but accept an empty zone list. Other environments fail
 * whenever no zone is returned.
 */
package app.netcore2

import android.net.Uri

import com.dorsazo.data.TimezoneInfo
import com.dorsazo.data.ZoneInfo
import com.dorsazo.trace.TracePath

import app.netcore.EngineBase
import app.netcore.NetCore
import app.netcore.NetCoreException
import app.binding.ParcelDecoder.Companion.classifyAddress

import java.io.IOException

class TimeZoneFetcher(val networkToken: String, val oldInfo: TimezoneInfo) :
    EngineBase("get_time_zone_from_ip") {
    private fun fetchZoneInfo(engine: NetCore, ipAddress: String): ZoneInfo? {
        val url = "/geo/api_digital_signage/json"
        val purpose = "get_time_zone_from_ip"
        // An empty IP sends an empty JSON object instead of a req_ip field.
        return engine.getApi(
            url, purpose,
            if (ipAddress.isEmpty()) {
                "{}"
            } else {
                "{\"req_ip\":\"$ipAddress\"}"
            },
            ResponseParser(0),
            NetCore.defaultErrorHandler
        ) as ZoneInfo?
    }

    companion object {
        val SPECIAL_ENV_NAMES = arrayOf("starbucks", "yum", "yumgray", "wanda7")

        @Throws(IOException::class)
        fun fetchPublicIp(): String {
            var publicToken: String? = null
            val hosts = NetCore.get().getLookup(30000L)
                .nodeOf("GC")
            // The base URL of the first GC node is used, and a URL without a host throws from the
            // !! below.
            val url = Uri.parse(hosts.get(0).baseUrl)
            val hostName = url.host!!
            val ips = NetCore.get().resolveDns(30000L, hostName).parsedIps
            if (ips.isEmpty()) {
                throw IOException("fetchPublicIp failed by dns empty address!")
            }
            val tracePath = TracePath.create(ips[0])
                ?: throw IOException("create TracePath failed")
            // TTLs 1 to 20 are probed with 300 ms each, and a hop with no replies aborts the whole
            // trace.
            for (i in 1..20) {
                val tt = tracePath.probe(i, 300L)
                if (tt.isEmpty()) {
                    throw IOException("trace ttl[$i] failed")
                }
                for (r in tt) {
                    if (r.address == tracePath.target) {
                        continue
                    }
                    // The first public hop is kept until a later local hop clears it. For example,
                    // local, A, B gives A, while A, local, B gives B.
                    when (classifyAddress(r.address)) {
                        "public" -> {
                            if (publicToken == null) {
                                publicToken = r.address.hostAddress
                                if (publicToken == null) {
                                    // A null hostAddress is stored as "", which is non-null, so
                                    // later public hops no longer replace it.
                                    publicToken = ""
                                }
                            }
                        }

                        "local" -> {
                            publicToken = null
                        }
                    }
                }
            }
            if (publicToken == null) {
                return ""
            }
            return publicToken!!
        }
    }

    override fun execute(engine: NetCore): TimezoneInfo {
        // Any failure in discovery counts as "no public IP".
        val pubIp = try {
            fetchPublicIp()
        } catch (e: Throwable) {
            ""
        }
        // A known, unchanged public IP keeps the old zones and records the new network token.
        return if (pubIp.length > 0 && pubIp == oldInfo.publicToken) {
            oldInfo.copy(networkToken = networkToken)
        } else if (pubIp.length == 0 && oldInfo.networkToken == networkToken) {
            oldInfo.copy(publicToken = "")
        } else {
            val zones = ArrayList<ZoneInfo>()
            val envName = engine.getEnvInfo(30000L).envList[0].nameEn
            if (SPECIAL_ENV_NAMES.contains(envName)) {
                try {
                    fetchZoneInfo(engine, pubIp)?.let {
                        zones.add(it)
                    }
                } catch (e: Throwable) {
                    // The original error is replaced by code 6. A null zone still returns a
                    // TimezoneInfo with an empty list.
                    throw NetCoreException(6, 0, "No zone info!", null)
                }
                TimezoneInfo(networkToken, pubIp, zones)
            } else {
                var err: Throwable? = null
                try {
                    fetchZoneInfo(engine, pubIp)?.let {
                        zones.add(it)
                    }
                } catch (e: Throwable) {
                    err = e
                }
                if (zones.isEmpty()) {
                    // When nothing was found, the caught error is rethrown, or code 6 if the call
                    // simply returned null.
                    throw err
                    ?: NetCoreException(6, 0, "No zone info!", null)
                } else {
                    TimezoneInfo(networkToken, pubIp, zones)
                }
            }
        }
    }
}
