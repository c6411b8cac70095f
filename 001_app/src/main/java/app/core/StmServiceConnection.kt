/*
 * Binds to a fixed remote service through ServiceConnector and turns its binder into an
 * AtmInterface. Whenever the connection state becomes 3, it pushes the current screen bind flag to
 * the owning YumStmManager.
 */
package app.core

import android.os.IBinder
import android.os.IInterface
import app.atm.AtmInterface
import app.atm.AtmInterfaceProxy
import app.pkg2.ServiceConnector
import app.shared.ScreenInstances
import app.binding.ParcelDecoder

class StmServiceConnection(
    val owner: YumStmManager,
) : ServiceConnector("com.yum.atm", "com.yum.atm.remote.AtmRemoteService", "stm") {

    /**
     * A null binder gives null. A binder whose local interface is already an AtmInterface is used
     * directly, and any other binder is wrapped in a new AtmInterfaceProxy that holds it.
     */
    override fun asInterface2(binder: IBinder?): IInterface? {
        val proxy: IInterface?
        if (binder == null) {
            proxy = null
        } else {
            proxy = binder.queryLocalInterface("com.yum.atm.IAtmInterface")
            if (proxy == null || proxy !is AtmInterface) {
                return AtmInterfaceProxy().apply { remote = binder }
            } else {
                return proxy
            }
        }
        return proxy
    }

    override fun onDisconnected() {
        if (ParcelDecoder.isLogEnabled()) {
            ParcelDecoder.logVerbose("YumStmManager", null, "stm service died", null)
        }
    }

    override fun onStateChanged(state: Int) {
            val stateMessage = "stm state changed".plus(": ").plus(ServiceConnector.stateName(state))
            if (ParcelDecoder.isLogEnabled()) {
                ParcelDecoder.logWarning("YumStmManager", null, stateMessage, null)
            }
            // The bind flag is read fresh from screen info, and a missing screen info counts as
            // unbound.
            if (state == 3) {
                val info = ScreenInstances.screenManager().screenInfo()
                val bind = info?.bind ?: false
                owner.updateBind(bind, false)
        }
    }
}
