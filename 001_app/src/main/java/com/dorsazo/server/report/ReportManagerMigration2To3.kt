/*
 * Room migration from version 2 to 3 adds eventSize to event, then fills every existing row with
 * length(event) instead of leaving the default 0.
 */
package com.dorsazo.server.report

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class ReportManagerMigration2To3 : Migration(2, 3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("alter table event add column eventSize integer not null default 0")
        database.execSQL("update event set eventSize = length(event)")
    }
}
