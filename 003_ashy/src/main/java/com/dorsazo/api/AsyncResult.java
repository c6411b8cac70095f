/*
 * Describes a cancellable result that is read either by blocking or through a listener. EMPTY and
 * AsyncResultImpl both do nothing: waitResult returns null, the listener is never called, and
 * isCanceled stays false even after cancel.
 */
package com.dorsazo.api;

import android.os.RemoteException;

import java.io.IOException;

public interface AsyncResult<T, E extends Throwable> {

    AsyncResult<?, ?> EMPTY = new AsyncResult<Object, Throwable>() {
        @Override
        public Object waitResult() {
            return null;
        }

        @Override
        public void waitResult(ResultListener<Object, Throwable> resultListener) {
        }

        @Override
        public void cancel() {
        }

        @Override
        public boolean isCanceled() {
            return false;
        }
    };

    T waitResult();
    void waitResult(ResultListener<T, E> resultListener) throws RemoteException, IOException;

    void cancel();
    boolean isCanceled();

    /**
     * Receives the value or the error; which of the two is set is left to the implementation.
     */
    interface ResultListener<T, E extends Throwable> {
        void onResult(T rst, E error);
    }

    class AsyncResultImpl<T, E extends Throwable> implements AsyncResult<T, E> {
        @Override
        public T waitResult() {
            return null;
        }

        @Override
        public void waitResult(ResultListener<T, E> resultListener) {}

        @Override
        public void cancel() {}

        @Override
        public boolean isCanceled() {
            return false;
        }
    }
}
