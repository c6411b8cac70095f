/*
 * Adapts ReportManager.didGotEvents to a callback that takes a nullable writer and a nullable
 * error.
 */
package com.dorsazo.server.report

internal class DidGotEventsRef(private val receiver: ReportManager) : (CameraReportWriter?, Throwable?) -> Unit {
    override fun invoke(p0: CameraReportWriter?, p1: Throwable?) {
        receiver.didGotEvents(p0, p1)
    }
}
