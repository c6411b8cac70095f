/*
 * Global rate rules apply to every caller, and blocks are searched in list order.
 */
package app.openapi

data class RuleSet(
    val globalRateRules: List<RateRule>,
    val blocks: List<RuleBlock>
)
