package app.callback

import app.func.callMethod
import app.func.findMethod
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * A bound reference to a no-argument method of receiver, named by owner and name; invoking it
 * calls that method. kind numbers the call site, for dumps.
 */
class NullaryCallbackBridge(
    arity: Int,
    receiver: Any?,
    private val ownerClass: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val kind: Int,
) : FunctionReferenceImpl(arity, receiver, ownerClass, name, signature, flags), () -> Any? {
    private val method by lazy { findMethod(ownerClass, name, signature, 0) }

    override fun invoke(): Any? = callMethod(method, boundReceiver)
}
