package app.callback;

public interface ResultCallback {
    /**
     * Delivers a result value together with the throwable, if any, that accompanied it.
     */
    void onResult(Object value, Throwable throwable);

}
