/*
 * Counts the successful, failed and total calls for one method name.
 */
package app.data

data class StatusOfMethod(
    val method: String
) {
    /**
     * These counters sit outside the constructor, so the data class's equals, hashCode and
     * toString see only method.
     */
    var successCount: Int = 0
    var failureCount: Int = 0
    var totalCount: Int = 0
}
