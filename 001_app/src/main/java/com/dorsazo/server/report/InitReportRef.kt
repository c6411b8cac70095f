/*
 * Wraps ReportManager.initReport as a function value that takes no arguments.
 */
package com.dorsazo.server.report

internal class InitReportRef(private val receiver: ReportManager) : () -> Unit {
    override fun invoke() {
        receiver.initReport()
    }
}
