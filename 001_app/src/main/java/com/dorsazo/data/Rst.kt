/*
 * Models a serialized result in which only rst is required, while the error and method fields
 * default to zero or empty.
 */
package com.dorsazo.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

@Serializable
internal data class Rst(
    val rst: String,
    @SerialName("error_code") val errorCode: Int = 0,
    @SerialName("error_msg") val errorMsg: String = "",
    @SerialName("req_method") val method: String = ""
)
