/*
 * Immutable record of one network link; EMPTY is what NetworkHelper.getLinkInfo returns when no
 * usable connection or IPv4 address is found.
 */
package app.network2

data class LinkInfo(
    val networkType: String,
    val name: String,
    val ip: String,
    val prefix: Int,
    val gateway: String,
    val dns: List<String>
) {
    companion object {
        val EMPTY = LinkInfo("unknow", "null", "0.0.0.0", 0, "0.0.0.0", emptyList())
    }
}
