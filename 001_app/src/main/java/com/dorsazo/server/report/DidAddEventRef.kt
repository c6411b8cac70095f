/*
 * Adapts ReportManager.didAddEvent to a function value, forwarding all three arguments in order.
 */
package com.dorsazo.server.report

internal class DidAddEventRef(private val receiver: ReportManager) : (ReportManager.Event, String, Int) -> Unit {
    override fun invoke(p0: ReportManager.Event, p1: String, p2: Int) {
        receiver.didAddEvent(p0, p1, p2)
    }
}
