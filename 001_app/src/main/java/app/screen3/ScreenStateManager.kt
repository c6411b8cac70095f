/*
 * Mirrors the screen's identity and binding details into persistent system properties, and fetches
 * a bind code while the screen is unbound. onInfoChanged cancels the bind-code job once the screen
 * is bound. When the launcher app is missing or in state 2, it instead marks a bind as pending and
 * calls requestBind. The cached fields remember what was last written, so updateSystemProps
 * rewrites the properties and broadcasts only when something changed.
 */
package app.screen3

import android.content.Intent
import android.util.Log

import adb.SystemPropertiesModule
import app.runtime.BaseModule
import app.core.CallbackDispatcher
import app.job.CancellableTask
import app.json2.Supplier
import app.pkg2.AppUtils
import app.pkg3.CallbackBroadcaster
import app.pkg3.PkgManager
import app.runtime.AppGlobals
import app.screen2.ScreenEventDispatcher
import monitor.SystemApiImpl

class ScreenStateManager : BaseModule() {

    /**
     * Holds the running bind-code request. While it is non-null, requestBind does nothing, and
     * only onInfoChanged clears it, once the screen is bound.
     */
    var bindCodeJob: CancellableTask? = null
    var pendingBind: Boolean = false
    var instCode: String = ""

    /**
     * These are the last values written to the properties, compared against the screen info to
     * decide whether anything changed.
     */
    var shopId: Long = 0
    var shopName: String = ""
    var instName: String = ""
    var bindState: Boolean = false
    var boundId: Long = 0

    val dataSource = ScreenManager.instance
    val launcherTracker: PkgManager = PkgManager.getInstance()

    public override fun init() {
        dataSource.addScreenListener(ScreenEventDispatcher(9, this))
        val drawerInstallCallback = CallbackBroadcaster(2, this)
        AppUtils.assertMainThread()
        launcherTracker.observerList.add(drawerInstallCallback)
        updateSystemProps(instCode)
    }

    fun requestBind() {
        if (!pendingBind || bindCodeJob != null) {
            return
        }
        // Without screen info the call returns with pendingBind still true, so a later call can
        // retry.
        val installState = dataSource.screenInfo ?: return
        pendingBind = false
        bindCodeJob = BindCodeRequest("get-bind-code").also { it.screenId = installState.id }.runRequest(CallbackDispatcher(14, this))
    }

    fun updateSystemProps(code: String) {
        val screenInfo = dataSource.screenInfo ?: return
        // joinGroup is written but not compared, so a change to it alone does not rewrite the
        // properties.
        if (boundId != screenInfo.id || instName != screenInfo.name || bindState != screenInfo.bind || instCode != code || shopId != screenInfo.shopId || shopName != screenInfo.shopName) {
            boundId = screenInfo.id
            instName = screenInfo.name
            bindState = screenInfo.bind
            instCode = code
            shopId = screenInfo.shopId
            shopName = screenInfo.shopName
            SystemPropertiesModule.getInstance().also {
                it.setProperty("persist.sys.inst_id", screenInfo.id.toString())
                it.setProperty("persist.sys.inst_name", screenInfo.name)
                it.setProperty("persist.sys.inst_bind", screenInfo.bind.toString())
                it.setProperty("persist.sys.inst_shop_id", screenInfo.shopId.toString())
                it.setProperty("persist.sys.inst_shop_name", screenInfo.shopName)
                it.setProperty("persist.sys.inst_join_group", screenInfo.joinGroup.toString())
                // A bound screen publishes an empty code; an unbound one publishes the code passed
                // in.
                if (screenInfo.bind) {
                    it.setProperty("persist.sys.inst_code", "")
                } else {
                    it.setProperty("persist.sys.inst_code", instCode)
                }
                AppGlobals.appContext.sendBroadcast(Intent("com.dorsazo.screen_change"))
            }
        }
    }

    companion object {
        val cachedValue = lazy(Supplier(7))

        @JvmStatic
        fun onInfoChanged(state: ScreenStateManager) {
            val screenInfo = state.dataSource.screenInfo ?: return
            if (screenInfo.bind) {
                state.bindCodeJob?.cancel()
                state.bindCodeJob = null
            } else {
                val tracker = state.launcherTracker
                AppUtils.assertMainThread()
                val app = tracker.apps["com.dorsazo.launch"]
                Log.e("TAG", "launcher:$app")
                // A launcher entry in any state other than 2 leaves the bind request untouched.
                if (app == null || app.state == 2) {
                    state.pendingBind = true
                    state.requestBind()
                }
            }
        }
    }
}
