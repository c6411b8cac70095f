/*
 * Records an access decision: whether it was allowed, why, and a message.
 */
package app.openapi

data class CheckResult(
    val allowed: Boolean,
    val reason: DecisionReason,
    val message: String
)
