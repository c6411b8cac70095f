package app.job

import app.binding.AbstractFunction
import app.binding.Binding
import functions.Producer

/**
 * Wraps a no-argument Producer so it can run as a task; toString names the wrapped function.
 */
class FunctionTask : AbstractFunction {
    val function: Producer

    // The function named by toString when a function with arguments was bound into a Producer.
    private var named: Any? = null

    constructor(mFunction: Producer) : super() {
        this.function = mFunction
    }

    // Callers also build this task from a function and its arguments; these are bound at
    // construction and passed in order on each run.
    @Suppress("UNCHECKED_CAST")
    constructor(function: (Nothing) -> Any?, first: Any?) :
        this({ (function as (Any?) -> Any?).invoke(first) }) {
        named = function
    }

    @Suppress("UNCHECKED_CAST")
    constructor(function: (Nothing, Nothing) -> Any?, first: Any?, second: Any?) :
        this({ (function as (Any?, Any?) -> Any?).invoke(first, second) }) {
        named = function
    }

    @Suppress("UNCHECKED_CAST")
    constructor(function: (Nothing, Nothing, Nothing) -> Any?, first: Any?, second: Any?, third: Any?) :
        this({ (function as (Any?, Any?, Any?) -> Any?).invoke(first, second, third) }) {
        named = function
    }

    override fun invokeBody(): Any? {
        return function.invoke()
    }

    override fun toString(): String {
        return Binding.funcToString(named ?: function)
    }
}
