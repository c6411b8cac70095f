package app.bridge

import app.screen2.ScreenForwarder
import com.dorsazo.data.ScreenInfo
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * A bound two-argument function reference; [kind] selects the target: 1 OldImImpl's message
 * (to its listener's onNewMsg), 3 ScreenForwarder.onConfigExtraInfo, 4 ScreenForwarder.onChanged.
 */
class BiCallbackAdapter(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val kind: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), (Any?, Any?) -> Any? {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            1 -> (receiver as OldImImpl).listener?.onNewMsg(p1 as String, p2 as String)
            3 -> (receiver as ScreenForwarder).onConfigExtraInfo(p1 as String, p2 as String)
            4 -> (receiver as ScreenForwarder).onChanged(p1 as ScreenInfo, p2 as String)
            else -> throw IllegalStateException("Unknown BiCallbackAdapter kind: $kind")
        }
        return Unit
    }
}
