package com.dorsazo.server.report

/**
 * Adds file columns. Existing rows get fileSize 0 and a null filePath.
 */
class ReportManagerMigration1To2 : N.a(1, 2) {
    override fun migrate(database: R.a) {
        database.w("alter table event add column fileSize integer not null default 0")
        database.w("alter table event add column filePath text")
    }
}
