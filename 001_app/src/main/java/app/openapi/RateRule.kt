/*
 * Limits a target to one allowed call per that many seconds; zero or less means no limit.
 */
package app.openapi

data class RateRule(
    val target: RuleTarget,
    val seconds: Long,
    val lineNo: Int
)
