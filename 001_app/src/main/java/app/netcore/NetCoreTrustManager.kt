/*
 * Makes TLS trust decisions by combining the platform CAs with custom CAs from netCore.getSettings
 * into one key store, whose trust manager is built lazily and cached in mTm. Client and server
 * chain checks run in a fixed order: validity dates first, then a time sync check unless the
 * calling thread opted out, then the combined trust manager. The same object verifies host names
 * with OkHttp's verifier, after the same time check for host names not starting with "lookup".
 * When isTrustAllCerts is set, each check returns at once. A failed or unavailable time sync is
 * only logged; a handshake fails on time only when NetDeviceHelper rejects the device clock.
 */
package app.netcore

import app.net2.NetDeviceHelper
import app.runtime.ThreadChecks
import com.dorsazo.data.TimeSyncInfo
import java.security.KeyStore
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.math.absoluteValue
import app.binding.ParcelDecoder as Logger
import app.util.TimeFormat
import okhttp3.internal.tls.OkHostnameVerifier

/**
 * Custom [X509TrustManager] and [HostnameVerifier] implementation for the NetCore layer.
 *
 * This class manages the trust logic for SSL connections, including:
 * - Combining system trusted CAs with custom CAs provided by [NetCore].
 * - Validating certificate validity dates.
 * - performing time synchronization checks.
 *
 * @property netCore The [NetCore] instance.
 */
public class NetCoreTrustManager(
    private val netCore: NetCore
) : X509TrustManager, HostnameVerifier {
    /**
     * Set by the lazy getter or by refreshTrustManager.
     */
    public lateinit var mTm: X509TrustManager
    public var isTrustAllCerts: Boolean = false
    /**
     * Per thread; a thread that never called setSkipTimeCheck reads null, which counts as not
     * skipping.
     */
    private val skipTimeCheck = ThreadLocal<Boolean>()

    public fun setSkipTimeCheck(skip: Boolean) {
        skipTimeCheck.set(skip)
    }

    /**
     * Java callers see this as getTrustManager(). The first read builds the trust manager under
     * the lock and caches it.
     */
    @get:JvmName("getTrustManager")
    private val internalTrustManager: X509TrustManager
        get() {
            if (::mTm.isInitialized) return mTm
            return synchronized(this) {
                createTrustManager().also { mTm = it }
            }
        }

    /**
     * Builds a trust manager over the system CAs plus the custom CAs from [NetCore].
     */
    public fun createTrustManager(): X509TrustManager {
        val settings = netCore.getSettings(false)
        val defaultTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        defaultTrustManagerFactory.init(null as? KeyStore)
        val defaultTrustManagers = defaultTrustManagerFactory.trustManagers
        // System CAs are copied only when the default factory yields exactly one X509TrustManager;
        // otherwise only custom CAs are trusted.
        val defaultCerts: Map<String, Certificate> = if (
            defaultTrustManagers != null
            && defaultTrustManagers.isNotEmpty()
            && defaultTrustManagers.size == 1
            && defaultTrustManagers[0] is X509TrustManager
        ) {
            val trustManager = defaultTrustManagers[0] as X509TrustManager
            HashMap<String, Certificate>().apply {
                // Entries are keyed by subject name, so two CAs with the same subject keep only
                // the last.
                trustManager.acceptedIssuers.forEach { cert ->
                    if (cert != null) this[cert.subjectX500Principal.name] = cert
                }
            }
        } else emptyMap()
        val clientKeystore = KeyStore.getInstance(KeyStore.getDefaultType())
        clientKeystore.load(null, null)
        defaultCerts.forEach { (name, cert) -> clientKeystore.setCertificateEntry(name, cert) }
        // Custom CAs go in after the system ones, so one with a system CA's alias replaces it.
        settings.forEach { (name, cert) -> clientKeystore.setCertificateEntry(name, cert) }
        val clientTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        clientTrustManagerFactory.init(clientKeystore)
        val clientTrustManagers = clientTrustManagerFactory.trustManagers
        return if (
            clientTrustManagers.size != 1
            || clientTrustManagers[0] !is X509TrustManager
        ) {
            throw IllegalStateException("Unexpected default trust managers:" + clientTrustManagers.contentToString())
        } else {
            if (Logger.hasLogger()) Logger.logWarning(
                "NetCore",
                null,
                "Trust manager init with ${defaultCerts.size} system ca, ${settings.size} custom ca:${settings.keys}",
                null
            )
            // The combined factory must give exactly one X509TrustManager, or the
            // IllegalStateException above is thrown.
            clientTrustManagers[0] as X509TrustManager
        }
    }

    public fun refreshTrustManager() {
        synchronized(this) {
            mTm = createTrustManager()
        }
    }

    @Throws(CertificateException::class)
    public override fun checkClientTrusted(chain: Array<out X509Certificate?>, authType: String) {
        // The cast does not filter out nulls in the chain.
        @Suppress("UNCHECKED_CAST")
        val certs = chain as Array<X509Certificate>
        if (isTrustAllCerts) {
            if (Logger.hasLogger()) Logger.logError("netcore", null, "NetCore~ checkClientTrusted - accept all", null)
            return
        }
        // An expired or not-yet-valid certificate throws here, before time sync or the CA path are
        // checked.
        checkValidity(certs)
        if (skipTimeCheck.get() != true) checkTimeSync()
        internalTrustManager.checkClientTrusted(certs, authType)
    }

    @Throws(CertificateException::class)
    public override fun checkServerTrusted(chain: Array<out X509Certificate?>, authType: String) {
        @Suppress("UNCHECKED_CAST")
        val certs = chain as Array<X509Certificate>
        if (isTrustAllCerts) {
            if (Logger.hasLogger()) Logger.logError("netcore", null, "NetCore~ checkServerTrusted - accept all", null)
            return
        }
        checkValidity(certs)
        if (skipTimeCheck.get() != true) checkTimeSync()
        internalTrustManager.checkServerTrusted(certs, authType)
    }

    @Throws(CertificateException::class)
    public fun checkTimeSync() {
        val timeSync = try {
            ThreadChecks.assertWorkerThread()
            // Any failure here, including a call on a non-worker thread or a null result, is
            // caught below, so the check is skipped rather than failing the handshake.
            netCore.nodeCache.await(30_000L, TimeTokenFetcher(netCore, 0)) as TimeSyncInfo? ?: throw NetCoreException(3)
        } catch (e: Throwable) {
            if (Logger.hasLogger()) Logger.logVerbose(
                "NetCore",
                null,
                "checkTimeSync: Failed to get time sync info: ${e.message}",
                null
            )
            return
        }
        val hostTime = System.currentTimeMillis()
        val timeDiff = (timeSync.now() - hostTime).absoluteValue
        // A gap of more than two hours from the synced time is only logged.
        if (timeDiff > 2 * 3600_000L) {
            if (Logger.hasLogger()) Logger.logVerbose(
                "NetCore",
                null,
                "checkTimeSync: real(${TimeFormat.formatLongTime(timeSync.now())}) vs now(${TimeFormat.formatLongTime(hostTime)}) diff($timeDiff) too big!",
                null
            )
        }
        // Only the device clock's plausibility decides whether this throws.
        val timeValid = NetDeviceHelper.isPlausibleTime(hostTime)
        if (!timeValid) throw CertValidityException("Time not sync by hard check: ${TimeFormat.formatLongTime(hostTime)}")
    }

    public override fun getAcceptedIssuers(): Array<X509Certificate?> {
        // When trust-all is set, no issuers are advertised.
        if (isTrustAllCerts) return emptyArray()
        return internalTrustManager.acceptedIssuers
    }

    public override fun verify(hostname: String, session: SSLSession): Boolean {
        // The prefix match is case-sensitive; such hosts skip the time check.
        val isLookupHost = hostname.startsWith("lookup", false)
        if (isTrustAllCerts) {
            if (Logger.hasLogger()) Logger.logError("netcore", null, "NetCore~ verify - accept all: $hostname", null)
            return true
        }
        if (!isLookupHost && skipTimeCheck.get() != true) checkTimeSync()
        return try {
            // Only the leaf certificate is matched; an SSLException counts as a mismatch.
            OkHostnameVerifier.verify(hostname, session.peerCertificates[0] as X509Certificate)
        } catch (e: SSLException) {
            false
        }
    }

    public companion object {
        /**
         * Checks if the provided certificates are currently within their validity period.
         *
         * @param certs An array of X509Certificates to check.
         * @throws CertValidityException If any certificate is expired or not yet valid.
         */
        @Throws(CertificateException::class)
        public fun checkValidity(certs: Array<X509Certificate>) {
            val now = System.currentTimeMillis()
            for (cert in certs) {
                // Certificates missing either date are skipped.
                val start = cert.notBefore ?: continue
                val end = cert.notAfter ?: continue
                // Both bounds are inclusive. Example: now = 100 and notBefore = 200 throws,
                // carrying both dates in the exception.
                if (now < start.time || now > end.time) {
                    val exception = CertValidityException("")
                    exception.notBefore = start.time
                    exception.notAfter = end.time
                    throw exception
                }
            }
        }
    }
}
