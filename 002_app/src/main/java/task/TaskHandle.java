package task;

import kotlin.jvm.functions.Function0;

/**
 * A task that calls one no-argument function (the same as FunctionTask).
 */
public class TaskHandle extends FunctionTask {
    public TaskHandle(Function0 function) {
        super(function);
    }
}
