/*
 * Pairs an env string with a type string as a plain value.
 */
package app.openapi

data class EnvInfo2(
    val env: String,
    val type: String
)
