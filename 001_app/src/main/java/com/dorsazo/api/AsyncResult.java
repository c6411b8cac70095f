package com.dorsazo.api;

import androidx.annotation.Keep;

/**
 * 异步结果
 * @param <T>
 * @param <E>
 */
@Keep
public interface AsyncResult<T,E extends Throwable> {

    /**
     * Callback for the non-blocking waitResult; it receives the result value and the throwable of
     * type E in a single call.
     */
    @Keep
    interface ResultListener<T, E extends Throwable> {
        @Keep
        void onResult(T res, E throwable);
    }
    /**
     * 等待结果
     * @return 结果
     */
    @Keep
    T waitResult();
    /**
     * 异步等待结果
     */
    @Keep
    void waitResult(ResultListener<T, E> listener);
    /**
     * 取消任务
     */
    @Keep
    void cancel();

    /**
     * Reports whether cancel() has taken effect for this result.
     */
    @Keep
    boolean isCanceled();

    /**
     * 空的结果返回
     */
    @Keep
    AsyncResult<?,?> EMPTY = new EmptyAsyncResult();
}
