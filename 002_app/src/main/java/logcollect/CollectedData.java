package logcollect;

/** Hands a state change on to one listener of a service connector. */
public final class CollectedData {
    private CollectedData() {
    }

    public static void accept(Object listener) {
        if (listener instanceof Runnable) {
            ((Runnable) listener).run();
        }
    }
}
