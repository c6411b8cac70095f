/*
 * Adapts ReportManager.trimDb to a function value, returning its Boolean result unchanged.
 */
package com.dorsazo.server.report

internal class TrimDbFromUpdateRef(private val receiver: ReportManager) : (List<ReportManager.ReportState>) -> Boolean {
    override fun invoke(p0: List<ReportManager.ReportState>): Boolean {
        return receiver.trimDb(p0)
    }
}
