/*
 * Adapts ReportManager.dbSaveEvent to a five-argument function value, forwarding the arguments in
 * order.
 */
package com.dorsazo.server.report

import java.io.File

internal class DbSaveEventRef(private val receiver: ReportManager) : (String, String, String, File?, Int) -> Unit {
    override fun invoke(p0: String, p1: String, p2: String, p3: File?, p4: Int) {
        receiver.dbSaveEvent(p0, p1, p2, p3, p4)
    }
}
