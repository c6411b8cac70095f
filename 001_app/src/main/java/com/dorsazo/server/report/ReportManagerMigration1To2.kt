/*
 * Room migration from version 1 to 2 adds fileSize to event, which is 0 on existing rows, and a
 * nullable filePath, which is left null.
 */
package com.dorsazo.server.report

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class ReportManagerMigration1To2 : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("alter table event add column fileSize integer not null default 0")
        database.execSQL("alter table event add column filePath text")
    }
}
