/*
 * Binds a five-argument function to its arguments at construction and calls it with them, in
 * order, on each invokeBody, through an unchecked Function5 cast. It extends Binding directly,
 * where the three- and four-argument tasks extend AbstractFunction.
 */
package app.job

import app.binding.Binding
import functions.Function5

class Arg5Task : Binding {
    val function: Function5
    val first: Any?
    val second: Any?
    val third: Any?
    val fourth: Any?
    val fifth: Any?

    constructor(function: (Nothing, Nothing, Nothing, Nothing, Nothing) -> Any?, first: Any?, second: Any?, third: Any?, fourth: Any?, fifth: Any?) : super() {
        @Suppress("UNCHECKED_CAST")
        this.function = function as Function5
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
        this.fifth = fifth
    }

    override fun invokeBody(): Any? {
        return function.invoke(first, second, third, fourth, fifth)
    }

    override fun toString(): String {
        return Binding.funcToString(function)
    }
}
