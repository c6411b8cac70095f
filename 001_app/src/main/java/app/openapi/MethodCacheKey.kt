/*
 * Data class key whose equality and hashing cover all seven fields, including the integer
 * generation.
 */
package app.openapi

data class MethodCacheKey(
    val pkg: String,
    val signature: String,
    val env: String,
    val type: String,
    val api: String,
    val method: String,
    val generation: Int,
)
