package task;

import app.arrayutil.BinaryCall;
import kotlin.jvm.functions.Function2;

/**
 * The consumer end of a Deferred: takes the result and the error (apply) and hands both to the
 * callback when run.
 */
public class ProxyHandler extends BinaryCall {
    private final Object callback;
    private Object first;
    private Object second;

    public ProxyHandler(Object callback, Object first, Object second) {
        this.callback = callback;
        this.first = first;
        this.second = second;
    }

    @Override
    public void apply(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public Object call() {
        return ((Function2) callback).invoke(first, second);
    }

    @Override
    public void reset() {
        first = null;
        second = null;
    }

    @Override
    public String toString() {
        return String.valueOf(callback);
    }
}
