package app.core

import app.binding.ParcelDecoder
import app.callback.PolicyTask
import app.network2.NetworkHelper as NetworkUtils
import app.netcore.EngineBase
import app.network2.LinkInfo
import app.pkg2.Broadcaster
import ashy.earl.common.util.ListenerList
import app.runtime.AppGlobals
import app.runtime.BaseModule

class TrustEnvManager : BaseModule() {
    val networkState = Broadcaster.getInstance()
    var trustRequest: PolicyTask? = null
    var linkKey = ""
    var tokenInfo = ""
    val callbacks = ArrayList<TrustTokenCallback>()
    val observer = ListenerList<TrustTokenObserver>()
    val networkListener = NetworkEventHandler(this)

    public override fun init() {
        markInited()
        Broadcaster.getInstance().addListener(networkListener)
        checkTrustEnv(false)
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
        tokenInfo = ""
        replaceCallbacks(emptyList())
        val proxy = TrustEnvRequest().runRequest(object :
            CallbackDispatcher<TrustTokenCallback, TrustTokenEngine>(TrustTokenCallback::class) {
            override fun dispatch(value: TrustTokenCallback, data: TrustTokenEngine) {
                // The token is kept only when both token and type are present, but the callback is
                // always notified, even with nulls.
                if (data.token != null && data.type != null) {
                    tokenInfo = data.token
                }
                value.onToken(data.token, data.type)
            }
        }, AppGlobals.getBgScope(), EngineBase.resetEngine)
        trustRequest?.cancel()
        trustRequest = proxy
    }

    /**
     * Clearing and refilling happen under one lock, so no caller sees a half-replaced list.
     */
    @Synchronized
    fun replaceCallbacks(callbacks: List<TrustTokenCallback>) {
        this.callbacks.clear()
        this.callbacks.addAll(callbacks)
    }

    companion object {
        private const val TAG = "TrustEnv"
        /**
         * The lazy default is synchronized, so every caller gets the same instance.
         */
        private val SELF by lazy {
            TrustEnvManager()
        }
        fun getInstance(): TrustEnvManager = SELF
    }
}
