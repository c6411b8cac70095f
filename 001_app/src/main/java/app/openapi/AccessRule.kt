/*
 * Carries one access rule's effect, target, string conditions and line number.
 */
package app.openapi

data class AccessRule(
    val effect: AccessAction,
    val target: RuleTarget,
    val conditions: Map<String, String>,
    val lineNo: Int
)
