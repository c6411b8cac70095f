/*
 * Runs a one-argument function on a bound argument; the two- and three-argument constructors fold
 * their function and arguments into a one-argument lambda that ignores its input, with argument
 * left null.
 */
package app.job

import app.binding.AbstractFunction
import app.binding.Binding
import functions.BuilderAction

class FunctionArgTask : AbstractFunction {
    val function: Any?
    val argument: Any?

    constructor(function: ((Nothing) -> Any?)?, argument: Any?) {
        this.function = function
        this.argument = argument
    }

    // Some callers bind more arguments; they are all passed in order on each run.
    @Suppress("UNCHECKED_CAST")
    constructor(function: (Nothing, Nothing) -> Any?, first: Any?, second: Any?) :
        this({ _: Any? -> (function as (Any?, Any?) -> Any?).invoke(first, second) }, null)

    @Suppress("UNCHECKED_CAST")
    constructor(function: (Nothing, Nothing, Nothing) -> Any?, first: Any?, second: Any?, third: Any?) :
        this({ _: Any? -> (function as (Any?, Any?, Any?) -> Any?).invoke(first, second, third) }, null)

    /**
     * A null function passes the primary constructor but makes this non-null cast throw when the
     * task runs.
     */
    override fun invokeBody(): Any? {
        var value = function as BuilderAction
        return value.invoke(argument)
    }

    override fun toString(): String {
        return Binding.funcToString(function)
    }
}
