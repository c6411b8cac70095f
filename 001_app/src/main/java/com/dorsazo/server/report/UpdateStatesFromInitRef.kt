/*
 * Adapts ReportManager.updateStates to a two-argument function value, forwarding the state list
 * and the flag.
 */
package com.dorsazo.server.report

internal class UpdateStatesFromInitRef(private val receiver: ReportManager) : (List<ReportManager.InnerState>, Boolean) -> Unit {
    override fun invoke(p0: List<ReportManager.InnerState>, p1: Boolean) {
        receiver.updateStates(p0, p1)
    }
}
