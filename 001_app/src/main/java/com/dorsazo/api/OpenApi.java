package com.dorsazo.api;

import app.base.SerializableMarker;

/**
 * 基础接口
 */
@SerializableMarker
public interface OpenApi {
}
