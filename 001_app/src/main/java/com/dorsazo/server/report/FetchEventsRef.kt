package com.dorsazo.server.report

/**
 * Forwards to fetchEvents and returns the report writer it builds.
 */
internal class FetchEventsRef(private val receiver: ReportManager) : (List<ReportManager.ReportState>, Long) -> CameraReportWriter {
    override fun invoke(p0: List<ReportManager.ReportState>, p1: Long): CameraReportWriter {
        return receiver.fetchEvents(p0, p1)
    }
}
