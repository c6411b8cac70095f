/*
 * A plain value holder that pairs a key with a count and an id.
 */
package com.dorsazo.server.report

data class OverallState(val key: String, val count: Int, val id: Long)
