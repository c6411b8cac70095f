package com.dorsazo.api;

import androidx.annotation.Keep;

/**
 * 基础接口
 */
@Keep
public interface OpenApi {
}
