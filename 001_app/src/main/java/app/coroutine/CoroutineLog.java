package app.coroutine;

/**
 * The context that task failures are reported under when no coroutine context applies.
 */
public final class CoroutineLog {
    public static final Object tag = kotlin.coroutines.EmptyCoroutineContext.INSTANCE;

    private CoroutineLog() {
    }
}
