package com.dorsazo.api;

/**
 * 空异步执行结果返回
 */
public final class EmptyAsyncResult implements AsyncResult<Object,Throwable> {

    /**
     * Returns null at once without blocking.
     */
    @Override
    public final Object waitResult() {
        return null;
    }

    /**
     * The listener is never called.
     */
    @Override
    public final void waitResult(ResultListener<Object, Throwable> listener) {
    }

    @Override
    public final void cancel() {
    }

    /**
     * Stays false even after cancel().
     */
    @Override
    public final boolean isCanceled() {
        return false;
    }
}
