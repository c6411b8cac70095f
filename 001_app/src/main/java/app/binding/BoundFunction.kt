/*
 * Holds a function and two argument slots and runs them as a task body. The type chooses whether
 * the function works on a shared PairState or takes the two arguments directly.
 */
package app.binding

// type 0 applies a FunctionBinding to a PairState, any other type calls a two-argument function
class BoundFunction(function: Function<*>, first: Any?, second: Any?, type: Int = 1) : Binding() {
    val function: Function<*>?
    var firstArg: Any?
    var secondArg: Any?
    val type: Int

    init {
        this.function = function
        this.firstArg = first
        this.secondArg = second
        this.type = type
    }

    override fun invokeBody(): Any? {
        return when (this.type) {
            0 -> {
                // These casts throw ClassCastException if a type-0 instance holds another kind of
                // function or second argument.
                val function = function as FunctionBinding
                val state = secondArg as PairState
                function.apply(firstArg, state)
            }

            else -> {
                val function = function as Function2<Any?, Any?, Any?>
                function.invoke(firstArg, secondArg)
            }
        }
    }

    override fun bind(first: Any?, second: Any?) {
        when (this.type) {
            0 -> {
                // Type 0 writes the bound values into the PairState held in secondArg and leaves
                // firstArg alone, so the next apply reads them through the state.
                val state = secondArg as PairState
                state.first = first
                state.second = second
            }

            else -> {
                firstArg = first
                secondArg = second
            }
        }
    }

    override fun toString(): String {
        // Only type 1 gets a name from describe. Other types use the default, even though they
        // call the two-argument path.
        return when (this.type) {
            1 -> {
                val function = function as Function2<*, *, *>
                AbstractFunction.describe(function)
            }

            else -> {
                super.toString()
            }
        }
    }
}
