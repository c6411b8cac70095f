package app.func

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The method of owner named name whose JVM descriptor is signature (e.g. "run(I)V"); with no
 * exact match, the only method of that name and parameter count.
 */
fun findMethod(owner: Class<*>, name: String, signature: String, argCount: Int): Method {
    val candidates = generateSequence(owner) { it.superclass }
        .flatMap { it.declaredMethods.asSequence() }
        .filter { it.name == name && it.parameterTypes.size == argCount }
        .toList()
    val method = candidates.firstOrNull { name + descriptorOf(it) == signature }
        ?: candidates.singleOrNull()
        ?: throw NoSuchMethodException("${owner.name}.$signature")
    method.isAccessible = true
    return method
}

private fun descriptorOf(method: Method): String =
    method.parameterTypes.joinToString("", "(", ")") { typeDescriptor(it) } + typeDescriptor(method.returnType)

private fun typeDescriptor(type: Class<*>): String =
    when {
        type.isArray -> "[" + typeDescriptor(type.componentType!!)
        type == Void.TYPE -> "V"
        type == java.lang.Boolean.TYPE -> "Z"
        type == java.lang.Byte.TYPE -> "B"
        type == java.lang.Character.TYPE -> "C"
        type == java.lang.Short.TYPE -> "S"
        type == Integer.TYPE -> "I"
        type == java.lang.Long.TYPE -> "J"
        type == java.lang.Float.TYPE -> "F"
        type == java.lang.Double.TYPE -> "D"
        else -> "L" + type.name.replace('.', '/') + ";"
    }

fun callMethod(method: Method, receiver: Any?, vararg args: Any?): Any? {
    try {
        val result = method.invoke(receiver, *args)
        return if (method.returnType == Void.TYPE) Unit else result
    } catch (e: InvocationTargetException) {
        throw e.targetException
    }
}

/** A bound reference to a one-argument method, called by reflection; kind numbers the site. */
class UnaryMethodRef(
    arity: Int, receiver: Any?, private val ownerClass: Class<*>, name: String, signature: String,
    flags: Int, val kind: Int,
) : FunctionReferenceImpl(arity, receiver, ownerClass, name, signature, flags), (Any?) -> Any? {
    private val method by lazy { findMethod(ownerClass, name, signature, 1) }

    override fun invoke(p1: Any?): Any? = callMethod(method, boundReceiver, p1)
}

/** A bound reference to a two-argument method, called by reflection; kind numbers the site. */
class BinaryMethodRef(
    arity: Int, receiver: Any?, private val ownerClass: Class<*>, name: String, signature: String,
    flags: Int, val kind: Int,
) : FunctionReferenceImpl(arity, receiver, ownerClass, name, signature, flags), (Any?, Any?) -> Any? {
    private val method by lazy { findMethod(ownerClass, name, signature, 2) }

    override fun invoke(p1: Any?, p2: Any?): Any? = callMethod(method, boundReceiver, p1, p2)
}
