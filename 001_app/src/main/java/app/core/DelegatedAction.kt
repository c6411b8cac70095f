/*
 * A callable function reference whose invoke picks one fixed call by index, runs it on the
 * receiver and always returns Unit. EthEnabler uses index 2 to reach scheduleRecheck("delay").
 */
package app.core

import app.netcore2.NetCoreManager
import app.netcore2.NtpManager
import app.onoff.OnOffManager
import app.whitelist.WhitelistEntry
import kotlin.jvm.internal.FunctionReference

/**
 * 委托访问调用（自动生成）
 */
internal class DelegatedAction(arity: Int, receiver: Any?,
        owner: Class<*>, name: String, signature: String, private val index: Int) :
        FunctionReference(arity, receiver, owner, name, signature, 0), () -> Any? {

    override fun invoke(): Any? {
        // The receiver's type must match the index, or the cast throws ClassCastException. Every
        // index above 7 falls to the power-off UI call.
        when (index) {
            0 -> (receiver as GrantPermissionModule).checkPermission(emptyList())
            1 -> (receiver as WhitelistEntry).refresh(null)
            2 -> (receiver as EthEnabler).scheduleRecheck("delay")
            3 -> (receiver as NetCoreManager).refetch(false)
            4 -> (receiver as NtpManager).resetMockTime(false)
            5 -> (receiver as NtpManager).restMockZone(false)
            6 -> (receiver as NtpManager).resetMockTime(false)
            7 -> (receiver as NtpManager).restMockZone(false)
            else -> (receiver as OnOffManager).startPowerOffUi(60)
        }
        return Unit
    }
}
