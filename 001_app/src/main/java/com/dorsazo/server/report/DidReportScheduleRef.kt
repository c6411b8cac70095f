/*
 * Wraps ReportManager.scheduleReport as a function value that takes no arguments.
 */
package com.dorsazo.server.report

internal class DidReportScheduleRef(private val receiver: ReportManager) : () -> Unit {
    override fun invoke() {
        receiver.scheduleReport()
    }
}
