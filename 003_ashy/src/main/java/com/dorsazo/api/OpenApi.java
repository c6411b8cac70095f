/*
 * Marker with no members; it bounds ApiBroker.getApi, and DebugApi and SystemApi extend it.
 */
package com.dorsazo.api;

public interface OpenApi {
}
