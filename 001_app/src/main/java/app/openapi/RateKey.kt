/*
 * Data class key whose equality and hashing use the package, API and method strings.
 */
package app.openapi

data class RateKey(
    val pkg: String,
    val api: String,
    val method: String,
)
