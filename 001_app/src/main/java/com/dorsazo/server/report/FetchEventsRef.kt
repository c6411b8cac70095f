package com.dorsazo.server.report

/**
 * Forwards to fetchEvents and returns the ReportInfo it builds.
 */
internal class FetchEventsRef(private val receiver: ReportManager) : (List<ReportManager.ReportState>, Long) -> ApiReport.ReportInfo {
    override fun invoke(p0: List<ReportManager.ReportState>, p1: Long): ApiReport.ReportInfo {
        return receiver.fetchEvents(p0, p1)
    }
}
