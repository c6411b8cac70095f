/*
 * Holds the access and rate rules for one caller package and signature; a null env or type matches
 * any context.
 */
package app.openapi

import java.util.ArrayList

data class RuleBlock(
    val name: String,
    val pkg: String,
    val signature: String,
    val env: String?,
    val type: String?,
    val accessRules: ArrayList<AccessRule>,
    val rateRules: ArrayList<RateRule>,
    val lineNo: Int
)
