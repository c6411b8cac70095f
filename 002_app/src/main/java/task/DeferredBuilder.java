package task;

import app.arrayutil.TracedCall;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * The producer of a Deferred: calls function with the bound argument. withCallback gives the
 * Deferred whose result and error go to the callback, on the loop that built it.
 */
public class DeferredBuilder extends TracedCall {
    private final Function1 function;
    private Object argument;

    public DeferredBuilder(Function1 function, Object argument) {
        this.function = function;
        this.argument = argument;
    }

    @Override
    public Object call() {
        return function.invoke(argument);
    }

    public Deferred withCallback(Function2 callback) {
        return new Deferred(this, new ProxyHandler(callback, null, null));
    }

    @Override
    public String toString() {
        return String.valueOf(function);
    }
}
