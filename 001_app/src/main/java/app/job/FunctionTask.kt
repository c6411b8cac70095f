package app.job

import app.binding.AbstractFunction
import app.binding.Binding
import functions.Producer

/**
 * Wraps a no-argument Producer so it can run as a task; toString names the wrapped function.
 */
class FunctionTask : AbstractFunction {
    val function: Producer

    constructor(mFunction: Producer) : super() {
        this.function = mFunction
    }

    override fun invokeBody(): Any? {
        var obj: Any? = function.invoke()
        return obj
    }

    override fun toString(): String {
        return Binding.funcToString(function)
    }
}
