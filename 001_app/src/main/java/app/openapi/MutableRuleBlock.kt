/*
 * Header fields are fixed at construction, while the rule lists fill up as statements are parsed.
 */
package app.openapi

data class MutableRuleBlock(
    val name: String,
    val pkg: String,
    val signature: String,
    val env: String?,
    val type: String?,
    val lineNo: Int,
) {
    val accessRules = ArrayList<AccessRule>()
    val rateRules = ArrayList<RateRule>()
}
