package common

import app.http.HttpServer2
import java.net.Socket
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * A bound one-argument method reference (the compiler's form of receiver::method), the method
 * picked by caseIndex: 10 is HttpServer2.handlerHttp(socket), serving one accepted connection.
 * The name and signature only describe the reference (toString, equality).
 */
class UnaryMethodRef(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    @JvmField val caseIndex: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? {
        when (caseIndex) {
            10 -> HttpServer2.handleRequest(boundReceiver as HttpServer2, p1 as Socket)
        }
        return Unit
    }
}
