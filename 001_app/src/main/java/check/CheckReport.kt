package check

/**
 * Receives the lines of a check's result.
 */
fun interface CheckReport {
    fun report(msg: String)
}
