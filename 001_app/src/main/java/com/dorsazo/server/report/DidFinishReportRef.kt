/*
 * Adapts ReportManager.didFinishReport to a callback that takes a nullable state list and a
 * nullable error.
 */
package com.dorsazo.server.report

internal class DidFinishReportRef(private val receiver: ReportManager) : (List<ReportManager.InnerState>?, Throwable?) -> Unit {
    override fun invoke(p0: List<ReportManager.InnerState>?, p1: Throwable?) {
        receiver.didFinishReport(p0, p1)
    }
}
