/*
 * Room database whose only table is `event`. createOpenDelegate gives schema version 3 with its
 * identity hashes, the SQL that creates and drops the table, and a validation step that compares
 * the live table with the expected columns. onOpen starts the invalidation tracker. The DAO is
 * built lazily on the first eventDao() call and then reused. Clearing, type converters and
 * auto-migrations cover only that one table or are empty.
 */
package com.dorsazo.server.report

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.RoomOpenDelegate.ValidationResult
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Column
import androidx.room.util.TableInfo.ForeignKey
import androidx.room.util.TableInfo.Index
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.dorsazo.server.report.ReportManager.EventDao
import com.dorsazo.server.report.ReportManager.InnerDb
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "NAME_SHADOWING", "LocalVariableName")
internal class ReportManager_InnerDb_Impl : InnerDb() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls still share one DAO instance,
   * built with this database.
   */
  private val reportManager: Lazy<EventDao> = lazy { ReportManager_EventDao_Impl(this) }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // 3 is the schema version; the first hash string equals the identity hash written into
    // room_master_table in createAllTables, and the two must stay identical.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3, "7ef33e093a8b53e6328014e82bbe8695",
        "edfbac279555fad2868631095b58ac86") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Column set and nullability must match the map in onValidateSchema exactly, or validation
        // fails. AUTOINCREMENT stops SQLite from reusing the ids of deleted rows.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `event` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `pkg` TEXT NOT NULL, `key` TEXT NOT NULL, `event` BLOB NOT NULL, `fileSize` INTEGER NOT NULL, `filePath` TEXT, `eventSize` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Row 42 is a single fixed row; INSERT OR REPLACE overwrites it on each run instead of
        // adding another.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7ef33e093a8b53e6328014e82bbe8695')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `event`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Ties the invalidation tracker to this connection so observers of `event` are told about
        // changes.
        this@ReportManager_InnerDb_Impl.internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        // Drops FTS sync triggers before a migration runs; this schema declares no FTS tables.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      // Column arguments are name, type, notNull, primary-key position, default value and
      // created-from; id alone has key position 1, and filePath alone allows NULL.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsEvent: MutableMap<String, Column> = mutableMapOf<String, Column>()
        _columnsEvent.put("id", Column("id", "INTEGER", true, 1, null, 1))
        _columnsEvent.put("pkg", Column("pkg", "TEXT", true, 0, null, 1))
        _columnsEvent.put("key", Column("key", "TEXT", true, 0, null, 1))
        _columnsEvent.put("event", Column("event", "BLOB", true, 0, null, 1))
        _columnsEvent.put("fileSize", Column("fileSize", "INTEGER", true, 0, null, 1))
        _columnsEvent.put("filePath", Column("filePath", "TEXT", false, 0, null, 1))
        _columnsEvent.put("eventSize", Column("eventSize", "INTEGER", true, 0, null, 1))
        val _foreignKeysEvent: MutableSet<ForeignKey> = mutableSetOf<ForeignKey>()
        val _indicesEvent: MutableSet<Index> = mutableSetOf<Index>()
        val _infoEvent: TableInfo = TableInfo("event", _columnsEvent, _foreignKeysEvent, _indicesEvent)
        val _existingEvent: TableInfo = TableInfo.read(connection, "event")
        // Any difference in columns, types, nullability, foreign keys or indices fails validation,
        // with both the expected and found table descriptions in the message.
        if (!_infoEvent.equals(_existingEvent)) {
          return ValidationResult(false,
              "event(com.dorsazo.server.report.ReportManager.Event).\n Expected:\n" + _infoEvent +
              "\n Found:\n" + _existingEvent)
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf<String, String>()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf<String, Set<String>>()
    // No shadow tables or views; only `event` is tracked for changes.
    return InvalidationTracker(this@ReportManager_InnerDb_Impl, _shadowTablesMap, _viewTables,
        "event")
  }

  public override fun clearAllTables() {
    // false means foreign-key handling is skipped while the table is emptied, as `event` declares
    // none.
    performClear(false, "event")
  }

  public override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf<KClass<*>,
        List<KClass<*>>>()
    // Keyed by the DAO class; the list comes from ReportManager_EventDao_Impl and is empty.
    _typeConvertersMap.put(EventDao::class,
        ReportManager_EventDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> =
        mutableSetOf<KClass<out AutoMigrationSpec>>()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf<Migration>()
    return _autoMigrations
  }

  /**
   * Returns the one lazily built DAO, creating it on the first call.
   */
  public override fun eventDao(): EventDao = reportManager.value
}
