package task;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * A task that calls one function: with no argument, or with the argument bound here.
 */
public class FunctionTask extends Cancellable {
    private final Object function;
    private final Object argument;
    private final boolean hasArgument;

    public FunctionTask(Function0 function) {
        this.function = function;
        this.argument = null;
        this.hasArgument = false;
    }

    public FunctionTask(Function1 function, Object argument) {
        this.function = function;
        this.argument = argument;
        this.hasArgument = true;
    }

    @Override
    public void run() {
        if (hasArgument) {
            ((Function1) function).invoke(argument);
        } else {
            ((Function0) function).invoke();
        }
    }

    @Override
    public String toString() {
        return String.valueOf(function);
    }
}
