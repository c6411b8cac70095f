/*
 * Binds a four-argument function to its arguments and calls it with them, in order, on each
 * invokeBody. The type parameters only make the call site match the lambda's types, with the
 * second argument Closeable? and the fourth Serializable?; the stored fields widen them.
 */
package app.job

import app.binding.AbstractFunction
import app.binding.Binding
import functions.Function4
import java.io.Closeable
import java.io.Serializable

class Arg4Task<A, B : Closeable?, C, D : Serializable?> : AbstractFunction {
    val function: Function4
    val first: Any?
    val second: Closeable?
    val third: Any?
    val fourth: Serializable?

    constructor(function: (A, B, C, D) -> Any?, first: A, second: B, third: C, fourth: D) : super() {
        @Suppress("UNCHECKED_CAST")
        this.function = function as Function4
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
    }

    override fun invokeBody(): Any? {
        return function.invoke(first, second, third, fourth)
    }

    override fun toString(): String {
        return Binding.funcToString(function)
    }
}
