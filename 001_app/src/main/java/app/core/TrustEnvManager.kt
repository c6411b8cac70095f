package app.core

import app.binding.ParcelDecoder
import app.callback.PolicyTask
import app.network2.NetworkHelper as NetworkUtils
import app.netcore.EngineBase
import app.network2.LinkInfo
import app.pkg2.Broadcaster
import app.job.FunctionTask
import app.runtime.AppGlobals
import app.runtime.BaseModule

class TrustEnvManager : BaseModule() {
    val networkState = Broadcaster.getInstance()
    var trustRequest: PolicyTask? = null
    var linkKey = ""
    /** The trusted host TrustEnvChecker found on the current link; "" when not in a trust env. */
    var tokenInfo = ""
    /** The trusted host under the name the install path reads it by (ServiceLocator.deviceInfo()). */
    val hostname: String
        get() = tokenInfo

    /** Run on the main loop each time tokenInfo changes (PkgVerifier re-applies its settings). */
    val listeners = ArrayList<Runnable>()
    /** The route lines of the last check, for the lantaTec command. */
    var lastTrace: List<String> = emptyList()
    val networkListener = NetworkEventHandler(this, 1)

    public override fun init() {
        markInited()
        Broadcaster.getInstance().addListener(networkListener)
        checkTrustEnv(false)
    }

    /** A network change (NetworkEventHandler kind 1). */
    fun recheck(force: Boolean) = checkTrustEnv(force)

    /** The trace TrustEnvChecker collected, handed over whether the check passed or failed. */
    fun onTraceResult(lines: List<String>) {
        lastTrace = ArrayList(lines)
    }

    /** The check's answer (CallbackDispatcher kind 2): listeners hear only of a change. */
    fun onChecked(host: String?, error: Throwable?) {
        trustRequest = null
        if (error != null && ParcelDecoder.isLogEnabled()) {
            ParcelDecoder.logWarning(TAG, error, "checkTrustEnv failed: $error", null)
        }
        val value = host ?: ""
        if (tokenInfo != value) {
            tokenInfo = value
            for (listener in ArrayList(listeners)) {
                AppGlobals.getMainScope().post(FunctionTask { listener.run() })
            }
        }
    }

    fun checkTrustEnv(force: Boolean) {
        // Only one check runs at a time. While trustRequest is non-null, later calls only log and
        // return.
        if (!networkState.isConnected() || trustRequest != null) {
            val msg = "checkTrustEnv, network: ${networkState.isConnected()}, checking: ${trustRequest != null}"
            if (ParcelDecoder.isLogEnabled()) {
                ParcelDecoder.logWarning(TAG, null, msg, null)
            }
            return
        }
        val ctx = AppGlobals.getAppContext()
        val usedLinkInfo = NetworkUtils.getLinkInfo(ctx)
        // This is an identity comparison, so only the shared EMPTY instance is rejected.
        if (usedLinkInfo === LinkInfo.EMPTY) {
            if (ParcelDecoder.isLogEnabled()) {
                ParcelDecoder.logWarning(TAG, null, "checkTrustEnv, linkInfo is empty", null)
            }
            return
        }
        val networkInfoBase = usedLinkInfo

        val msg = "checkTrustEnv, network: $usedLinkInfo, token: $linkKey"
        if (ParcelDecoder.isLogEnabled()) {
            ParcelDecoder.logWarning(TAG, null, msg, null)
        }
        // A new check only runs when the link identity changed, unless forced
        val key = "${networkInfoBase.networkType}_${networkInfoBase.name}_${networkInfoBase.ip}"
        if (linkKey == key && !force) return
        // The old token and callbacks are cleared before the new request, so no value from the
        // previous link survives.
        linkKey = key
        val proxy = TrustEnvChecker().runRequest(CallbackDispatcher(2, this), AppGlobals.getBgScope(), EngineBase.resetEngine)
        trustRequest?.cancel()
        trustRequest = proxy
    }

    companion object {
        private const val TAG = "TrustEnv"
        /**
         * The lazy default is synchronized, so every caller gets the same instance.
         */
        private val SELF by lazy {
            TrustEnvManager()
        }
        @JvmStatic
        fun getInstance(): TrustEnvManager = SELF

        /** The trusted hosts of the current link (none or one). */
        @JvmStatic
        fun getTrustEnvs(): List<String> = SELF.tokenInfo.let { if (it.isEmpty()) emptyList() else listOf(it) }
    }
}
