/*
 * Serializable login data: token, user name, password and the servers to reach.
 */
package com.dorsazo.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginInfo(
    val envToken: String = "",
    val user: String = "",
    val pass: String = "",
    val server: List<Server> = emptyList()
){
    /**
     * Server entry; missing fields decode to empty or zero.
     */
    @Serializable
    data class Server(
        val domain: String = "",
        val host: String = "",
        val port: Int = 0
    )
}
