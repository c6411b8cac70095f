/*
 * Selects methods with null fields as wildcards: matches requires pkg to equal its first argument
 * and cls to equal its second, and a null pkg matches everything.
 */
package app.openapi

data class RuleTarget(
    val pkg: String?,
    val cls: String?
) {
    fun matches(targetPackage: String, targetClass: String): Boolean {
        val targetPkg = pkg ?: return true
        if (targetPkg != targetPackage) return false

        val targetCls = cls
        return targetCls == null || targetCls == targetClass
    }

    override fun toString(): String {
        val pkgValue = pkg ?: return "all"
        val clsValue = cls ?: return pkgValue
        return "$pkgValue.$clsValue"
    }
}
