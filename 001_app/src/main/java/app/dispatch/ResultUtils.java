package app.dispatch;

/**
 * Handling of exceptions that escape queued tasks.
 */
public final class ResultUtils {
    private ResultUtils() {
    }

    /**
     * A task failed outside any caller that could take the error: it goes to the thread's
     * uncaught-exception handler, as a coroutine's would. [context] names where it ran.
     */
    public static void handleException(Object context, Throwable e) {
        Thread thread = Thread.currentThread();
        Thread.UncaughtExceptionHandler handler = thread.getUncaughtExceptionHandler();
        if (handler != null) {
            handler.uncaughtException(thread, e);
        } else {
            e.printStackTrace();
        }
    }
}
