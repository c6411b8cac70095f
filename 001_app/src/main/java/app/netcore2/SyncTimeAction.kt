/*
 * Picks the sync call from the first environment entry: env yum on ethernet and any other env use
 * syncTime, names in TimeZoneFetcher.SPECIAL_ENV_NAMES use syncFromEnv.
 */
package app.netcore2

import app.netcore.EngineBase
import app.netcore.NetCore
import app.network2.NetworkHelper
import app.runtime.AppGlobals

class SyncTimeAction(name: Any?) : EngineBase(name) {
    override fun execute(netCore: NetCore): Any? {
        val cfg = netCore.getEnvInfo(30000L)
        val envName = cfg.envList[0].nameEn
        val linkInfo = NetworkHelper.getLinkInfo(AppGlobals.getAppContext())
        return if (envName == "yum" && linkInfo.networkType == "ethernet") {
            netCore.syncTime(10000L)
        } else if (envName in TimeZoneFetcher.SPECIAL_ENV_NAMES) {
            netCore.syncFromEnv(10000L)
        } else {
            netCore.syncTime(10000L)
        }
    }
}
