package com.dorsazo.api;

import android.content.Context;

import androidx.annotation.Keep;
import monitor.SystemApiImpl;

/**
 * 对外访问 API 接口
 *
 * 根据 API 类型名访问 API 接口对象
 */
@Keep
public interface ApiBroker {

    String API_SYSTEM = "system";
    /**
     * 调试接口
     */
    String API_DEBUG = "debug";

    @Keep
    boolean init(Context context);
    /**
     * 获取 API 接口
     * @param apiType API 类型名
     */
    @Keep
    <T extends OpenApi> T getApi(String apiType);

    @Keep
    boolean teardown();

    /**
     * Constant shared fallback, built once when this interface is initialized; SystemApi.EMPTY
     * uses the same implementation class with a different argument.
     */
    @Keep
    ApiBroker EMPTY = new SystemApiImpl(16);
}
