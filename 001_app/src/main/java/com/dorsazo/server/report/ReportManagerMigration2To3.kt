package com.dorsazo.server.report

/**
 * Adds eventSize, then fills existing rows with length(event).
 */
class ReportManagerMigration2To3 : N.a(2, 3) {
    override fun migrate(database: R.a) {
        database.w("alter table event add column eventSize integer not null default 0")
        database.w("update event set eventSize = length(event)")
    }
}
