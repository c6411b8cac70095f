package app.bridge3;

import android.os.ConditionVariable;

import com.dorsazo.api.AsyncResult;
import com.dorsazo.api.ExecuteException;

import java.util.ArrayList;

/**
 * The result of an open-API call that finishes later (SystemApiClient.installApp/uninstallApp).
 * The call starts at once; its outcome is kept, wakes waitResult() and goes to every listener
 * (a listener added after the end gets it at once). cancel() ends a pending result with
 * RESULT_CANCELED; the remote work itself is not stopped.
 */
public final class AsyncResultImpl<T, E extends Throwable> implements AsyncResult<T, E> {

    /** The work behind a result: it reports exactly once to the listener it is started with. */
    public interface Call {
        void start(AsyncResult.ResultListener listener);
    }

    private final ConditionVariable mDone = new ConditionVariable(false);
    private final ArrayList<ResultListener<T, E>> mListeners = new ArrayList<>();
    private boolean mFinished;
    private boolean mCanceled;
    private T mResult;
    private E mError;

    @SuppressWarnings("unchecked")
    public AsyncResultImpl(Call call) {
        call.start(new ResultListener<Object, Throwable>() {
            @Override
            public void onResult(Object res, Throwable throwable) {
                finish((T) res, (E) throwable);
            }
        });
    }

    private void finish(T result, E error) {
        ArrayList<ResultListener<T, E>> listeners;
        synchronized (this) {
            if (mFinished) {
                return;
            }
            mFinished = true;
            mResult = result;
            mError = error;
            listeners = new ArrayList<>(mListeners);
            mListeners.clear();
        }
        mDone.open();
        for (ResultListener<T, E> listener : listeners) {
            listener.onResult(result, error);
        }
    }

    /**
     * Blocks until the call has ended. A failure is thrown as the result's own exception type
     * (e.g. ExecuteException), which this signature cannot declare.
     */
    @Override
    public T waitResult() {
        mDone.block();
        synchronized (this) {
            if (mError != null) {
                throw sneakyThrow(mError);
            }
            return mResult;
        }
    }

    @Override
    public void waitResult(ResultListener<T, E> listener) {
        if (listener == null) {
            return;
        }
        T result;
        E error;
        synchronized (this) {
            if (!mFinished) {
                mListeners.add(listener);
                return;
            }
            result = mResult;
            error = mError;
        }
        listener.onResult(result, error);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void cancel() {
        synchronized (this) {
            if (mFinished) {
                return;
            }
            mCanceled = true;
        }
        finish(null, (E) new ExecuteException(ExecuteException.RESULT_CANCELED, "canceled"));
    }

    @Override
    public synchronized boolean isCanceled() {
        return mCanceled;
    }

    @SuppressWarnings("unchecked")
    private static <X extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws X {
        throw (X) thrown;
    }
}
