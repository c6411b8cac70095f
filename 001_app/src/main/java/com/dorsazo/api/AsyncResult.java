package com.dorsazo.api;

import app.base.SerializableMarker;

/**
 * 异步结果
 * @param <T>
 * @param <E>
 */
@SerializableMarker
public interface AsyncResult<T,E extends Throwable> {

    /**
     * Callback for the non-blocking waitResult; it receives the result value and the throwable of
     * type E in a single call.
     */
    @SerializableMarker
    interface ResultListener<T, E extends Throwable> {
        @SerializableMarker
        void onResult(T res, E throwable);
    }
    /**
     * 等待结果
     * @return 结果
     */
    @SerializableMarker
    T waitResult();
    /**
     * 异步等待结果
     */
    @SerializableMarker
    void waitResult(ResultListener<T, E> listener);
    /**
     * 取消任务
     */
    @SerializableMarker
    void cancel();

    /**
     * Reports whether cancel() has taken effect for this result.
     */
    @SerializableMarker
    boolean isCanceled();

    /**
     * 空的结果返回
     */
    @SerializableMarker
    AsyncResult<?,?> EMPTY = new EmptyAsyncResult();
}
