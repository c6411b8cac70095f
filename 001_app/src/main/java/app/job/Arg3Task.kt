/*
 * Binds a function to three arguments at construction and calls it with them, in order, on each
 * invokeBody; the unchecked Function3 cast lets the stored Any? values reach a lambda of any
 * parameter types.
 */
package app.job

import app.binding.AbstractFunction
import app.binding.Binding
import functions.Function3

class Arg3Task : AbstractFunction {
    val function: Function3
    val first: Any?
    val second: Any?
    val third: Any?

    constructor(function: (Nothing, Nothing, Nothing) -> Any?, first: Any?, second: Any?, third: Any?) : super() {
        @Suppress("UNCHECKED_CAST")
        this.function = function as Function3
        this.first = first
        this.second = second
        this.third = third
    }

    override fun invokeBody(): Any? {
        return function.invoke(first, second, third)
    }

    override fun toString(): String {
        return Binding.funcToString(function)
    }
}
