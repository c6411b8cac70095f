package app.core

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The no-argument reference CallbackBridge kind 10 posts to recheck the runtime permissions
 * 1000 ms later: GrantPermissionModule.checkPermission with nothing ignored.
 */
class PermissionCheckBridge(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), () -> Any? {
    override fun invoke(): Any? {
        (receiver as GrantPermissionModule).checkPermission(emptyList())
        return Unit
    }
}
