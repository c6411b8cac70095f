package app.job

import app.binding.AbstractFunction
import app.binding.Binding
import core.FunctionBase
import functions.BuilderAction

class FunctionArgTask : AbstractFunction {
    val function: Any?
    val argument: Any?

    constructor(function: BuilderAction?, argument: Any?) {
        this.function = function
        this.argument = argument
    }

    override fun invokeBody(): Any? {
        // The constructor accepts a null BuilderAction, but then this cast throws when the task
        // runs.
        var value = function as BuilderAction
        return value.invoke(argument)
    }

    override fun toString(): String {
        return Binding.funcToString(function as FunctionBase?)
    }
}
