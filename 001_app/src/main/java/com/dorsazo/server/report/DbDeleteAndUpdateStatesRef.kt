/*
 * Adapts ReportManager.dbDeleteAndUpdateStates to a three-argument function value, passing the
 * arguments and the result through unchanged.
 */
package com.dorsazo.server.report

internal class DbDeleteAndUpdateStatesRef(private val receiver: ReportManager) : (LongArray, Set<String>, List<String>) -> List<ReportManager.InnerState> {
    override fun invoke(p0: LongArray, p1: Set<String>, p2: List<String>): List<ReportManager.InnerState> {
        return receiver.dbDeleteAndUpdateStates(p0, p1, p2)
    }
}
