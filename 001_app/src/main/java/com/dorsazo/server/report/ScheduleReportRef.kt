/*
 * Wraps ReportManager.scheduleReport as a function value that takes no arguments.
 */
package com.dorsazo.server.report

internal class ScheduleReportRef(private val receiver: ReportManager) : () -> Unit {
    override fun invoke() {
        receiver.scheduleReport()
    }
}
