/*
 * Turns a result delivery into one call on the listener: a null error message means success, and
 * any other message becomes an ExecuteException with a normalized code, while the first argument
 * is always null.
 */
package app.bridge3;

import android.os.Bundle;

import app.util4.AsyncResultStub;

import com.dorsazo.api.AsyncResult;
import com.dorsazo.api.ExecuteException;

public final class ResultCallback extends AsyncResultStub {

    public final AsyncResult.ResultListener listener;

    public ResultCallback(AsyncResult.ResultListener listener) {
        this.listener = listener;
    }

    @Override
    public final void deliverResult(Bundle data, String errorMessage) {
        if (errorMessage == null) {
            listener.onResult(null, null);
        }
        else {
            int code = data == null ? -1 : data.getInt("code", -1);
            // Only -5 becomes -101; every other value, including the -1 used when data is null or
            // has no "code" entry, becomes -100.
            code = (code == -5 ? -101 : -100);
            listener.onResult(null, new ExecuteException(code, errorMessage));
        }
    }
}
