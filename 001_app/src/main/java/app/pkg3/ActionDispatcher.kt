package app.pkg3

import app.console.EthConfigCmd
import app.console.IpConfig
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * A bound two-argument method reference; caseIndex picks the method and fixes the receiver's
 * type: 7 is EthConfigCmd.didGotConfig(config, error), the result of reading the stored eth config.
 */
class ActionDispatcher(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    @JvmField val caseIndex: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (caseIndex) {
            7 -> (boundReceiver as EthConfigCmd).didGotConfig(p1 as IpConfig?, p2 as Throwable?)
            else -> throw IllegalStateException("unknown method ref $caseIndex: $name")
        }
        return Unit
    }
}
