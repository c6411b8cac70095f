/*
 * Data class holding a possibly null block alongside method-scoped access rules, block rate rules
 * and global rate rules.
 */
package app.openapi

data class MethodMatch(
    val block: RuleBlock?,
    val methodScopedAccess: List<AccessRule>,
    val blockRateRules: List<RateRule>,
    val globalRateRules: List<RateRule>,
)
