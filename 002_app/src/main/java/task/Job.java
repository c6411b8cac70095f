package task;

import kotlin.jvm.functions.Function0;

/**
 * A task that calls one no-argument function (the same as FunctionTask).
 */
public class Job extends FunctionTask {
    public Job(Function0 function) {
        super(function);
    }
}
