package app.bridge3;

import com.dorsazo.api.AsyncResult;
import com.dorsazo.api.ExecuteException;

/**
 * A call that failed before reaching the server (e.g. the APK is missing or unreadable): it
 * reports ExecuteException(code, message) at once.
 */
public final class ErrorReporter implements AsyncResultImpl.Call {
    public final int code;
    public final String message;

    public ErrorReporter(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void start(AsyncResult.ResultListener listener) {
        listener.onResult(null, new ExecuteException(code, message));
    }
}
