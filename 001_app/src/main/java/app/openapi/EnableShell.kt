/*
 * Serializable payload carrying a package and a domain, both defaulting to empty strings, under a
 * fixed serial name.
 */
package app.openapi

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.dorsazo.server.open.OpenApiManager.EnableShell")
data class EnableShell(
    val pkg: String = "", val domain: String = ""
)
