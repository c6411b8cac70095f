package app.netcore

import java.io.IOException

/**
 * The error of every cloud call. [type] is the kind of failure (1 local, 2 network, 3 timeout,
 * 4 I/O or protocol, 5 HTTP status, 6 API error envelope); [code] is the detail (an HTTP status
 * for type 5, the API's errorCode for type 6, else one of the codes named by [codeName]).
 */
open class NetCoreException(
    @JvmField val type: Int,
    @JvmField val code: Int,
    @JvmField val msg: String,
    cause: Throwable?,
) : IOException(msg, cause) {

    constructor(type: Int) : this(type, 0, typeName(type), null)

    constructor(type: Int, code: Int) : this(type, code, codeName(code), null)

    /** Short form for logs and reports: "type-code". */
    fun describe(): String = "$type-$code"

    override fun toString(): String = "NetCoreException(type=$type, code=$code, msg=$msg)"

    companion object {
        @JvmStatic
        fun typeName(type: Int): String = when (type) {
            1 -> "local error"
            2 -> "network unavailable"
            3 -> "timeout"
            4 -> "io error"
            5 -> "http error"
            6 -> "api error"
            else -> "unknown error"
        }

        @JvmStatic
        fun codeName(code: Int): String = when (code) {
            5 -> "asset not found"
            6 -> "file not found"
            7 -> "no node"
            8 -> "can't build request"
            9 -> "certificate not valid yet or expired"
            11 -> "no route to host"
            13 -> "socket timeout"
            14 -> "connect failed"
            15 -> "unexpected end of stream"
            16 -> "malformed url"
            17 -> "protocol error"
            18 -> "ssl error"
            19 -> "ssl handshake failed"
            20 -> "ssl key error"
            21 -> "ssl peer unverified"
            22 -> "ssl protocol error"
            23 -> "unknown host"
            24 -> "unsupported encoding"
            25 -> "socket error"
            27 -> "network unreachable"
            else -> "unknown"
        }

        @JvmStatic
        fun messageOf(code: Int): String = codeName(code)

        /**
         * Maps the failure of a server module call (its status: 1 the server is gone, 2 it is not
         * allowed, 3 it is not started, 4 no answer in time) to a NetCoreException. The status is
         * the last number of the exception's message; a NetCoreException passes through.
         */
        @JvmStatic
        fun fromStatus(e: Exception): NetCoreException {
            if (e is NetCoreException) return e
            val status = Regex("(-?\\d+)\\s*$").find(e.message ?: "")?.groupValues?.get(1)?.toIntOrNull()
            val type = when (status) {
                1 -> 3
                2 -> 1
                3 -> 2
                4 -> 3
                else -> 1
            }
            return NetCoreException(type, status ?: 0, e.message ?: "", e)
        }
    }
}
