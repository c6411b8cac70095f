/*
 * DAO over the `event` table: each public method runs a blocking call through performBlocking with
 * read-only and transaction flags, then hands the connection to a companion helper. Each helper
 * prepares one SQLite statement, binds arguments by position, steps through the rows and closes
 * the statement in a finally block. Inserts go through one EntityInsertAdapter built in init.
 * Reads map columns by name for the `select *` query and by fixed positions elsewhere.
 * deleteEventsInner runs a caller-supplied query and returns the first column of its first row as
 * an Int, or 0 when there is no row.
 */
package com.dorsazo.server.report

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsazo.server.report.ReportManager.Event
import com.dorsazo.server.report.ReportManager.EventDao
import com.dorsazo.server.report.ReportManager.EventState
import com.dorsazo.server.report.ReportManager.EventState2
import com.dorsazo.server.report.ReportManager.InnerState
import kotlin.reflect.KClass

/**
 * Keeps the database handle used by every performBlocking call and the insert adapter shared by
 * all inserts.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "NAME_SHADOWING", "LocalVariableName")
internal class ReportManager_EventDao_Impl(
    __db: RoomDatabase,
  ) : EventDao() {
  private val db: RoomDatabase

  /**
   * Created once in init and reused for every insert, so the statement text and binding logic live
   * in one place.
   */
  private val __insertAdapterOfEvent: EntityInsertAdapter<ReportManager.Event>

  init {
    this.db = __db
    this.__insertAdapterOfEvent = object : EntityInsertAdapter<ReportManager.Event>() {
      // INSERT OR IGNORE skips a row that breaks a constraint instead of failing. nullif(?, 0)
      // turns an id of 0 into NULL, so the AUTOINCREMENT key assigns the next id; an Event with id
      // 17 is inserted with id 17 if that id is free.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `event` (`id`,`pkg`,`key`,`event`,`fileSize`,`filePath`,`eventSize`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      // Binding positions 1–7 follow the column list in createQuery; filePath is the only nullable
      // column, so only it may be bound as NULL.
      protected override fun bind(statement: SQLiteStatement, entity: ReportManager.Event) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.pkg)
        statement.bindText(3, entity.key)
        statement.bindBlob(4, entity.event)
        statement.bindLong(5, entity.fileSize)
        val __tmpFilePath: String? = entity.filePath
        if (__tmpFilePath == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, __tmpFilePath)
        }
        // eventSize is an Int, stored as a 64-bit integer.
        statement.bindLong(7, entity.eventSize.toLong())
      }
    }
  }

  /**
   * Runs with the read-only flag off and inside a transaction, returning the row id produced by
   * insertAndReturnId.
   */
  public override fun dbAddEvent(event: ReportManager.Event): Long = performBlocking(db, false, true)
      { _connection ->
    addEventInner(this, _connection, event)
  }

  public override fun deleteEventsInner(sql: SupportSQLiteQuery): Int {
    // Copy the caller's query so its arguments can be bound to the connection's statement.
    val _rawQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(sql).toRoomRawQuery()
    // Only the SQL text is passed on separately; the raw query keeps the binding function that
    // deleteEventsWith applies to the prepared statement.
    val _sql: String = _rawQuery.sql
    return performBlocking(db, true, false) { _connection ->
      deleteEventsWith(_sql, _rawQuery, _connection)
    }
  }

  public override fun getEventStates(key: String, limit: Int): List<ReportManager.EventState> =
      performBlocking(db, true, false) { _connection ->
    queryEventStates(key, limit, _connection)
  }

  public override fun getEventStates2(limit: Int): List<ReportManager.EventState2> =
      performBlocking(db, true, false) { _connection ->
    queryEventStates2(limit, _connection)
  }

  /**
   * nextId is bound as the OFFSET within this key's rows ordered by id; for example, limit 50 and
   * nextId 100 return the 101st through 150th rows.
   */
  public override fun getEvents(
    key: String,
    nextId: Int,
    limit: Int,
  ): List<ReportManager.Event> = performBlocking(db, true, false,
      { _connection ->
    val _result: List<ReportManager.Event> = queryEvents(key, nextId, limit, _connection)
    _result
  })

  public override fun getKeys(): List<String> = performBlocking(db, true, false) { _connection ->
    queryKeys(_connection)
  }

  public override fun getStateInfo(key: String): ReportManager.InnerState =
      performBlocking(db, true, false) { _connection ->
    queryStateInfo(key, _connection)
  }

  public companion object {
    /**
     * No type converters are needed; InnerDb_Impl reports this empty list for EventDao.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()

    @JvmStatic
    fun queryKeys(_connection: SQLiteConnection): List<String> {
      // distinct returns each key once, however many events share it.
      val _sql: String = "select distinct `key` from event"
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf<String>()
        // step() returns true while a row is available, so an empty table gives an empty list.
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        return _result
      } finally {
        _stmt.close()
      }
    }

    private fun queryEvents(
      key: String,
      nextId: Int,
      limit: Int,
      _connection: SQLiteConnection,
    ): List<ReportManager.Event> {
      // Parameters bind in order: key, then limit, then the offset taken from nextId.
      val _sql: String = "select * from event where `key`=? order by id limit ? offset ?"
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, nextId.toLong())
        // Indices are looked up by name because `select *` fixes no column order;
        // getColumnIndexOrThrow throws if a column is missing.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPkg: Int = getColumnIndexOrThrow(_stmt, "pkg")
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfEvent: Int = getColumnIndexOrThrow(_stmt, "event")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfEventSize: Int = getColumnIndexOrThrow(_stmt, "eventSize")
        val _result: MutableList<ReportManager.Event> = mutableListOf<ReportManager.Event>()
        while (_stmt.step()) {
          val _item: ReportManager.Event
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPkg: String
          _tmpPkg = _stmt.getText(_columnIndexOfPkg)
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpEvent: ByteArray
          _tmpEvent = _stmt.getBlob(_columnIndexOfEvent)
          val _tmpFileSize: Long
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          val _tmpFilePath: String?
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          }
          val _tmpEventSize: Int
          // The 64-bit stored value is narrowed to Int with toInt.
          _tmpEventSize = _stmt.getLong(_columnIndexOfEventSize).toInt()
          _item =
              Event(_tmpId,_tmpPkg,_tmpKey,_tmpEvent,_tmpFileSize,_tmpFilePath,_tmpEventSize)
          _result.add(_item)
        }
        return _result
      } finally {
        _stmt.close()
      }
    }

    @JvmStatic
    fun deleteEventsWith(
      _sql: String,
      sql: RoomRawQuery,
      _connection: SQLiteConnection,
    ): Int {
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Applies the caller's argument bindings to this statement before it is stepped.
        sql.getBindingFunction().invoke(_stmt)
        val _result: Int
        // Only the first row is read; its first column becomes the result, and any further rows
        // are ignored.
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        return _result
      } finally {
        _stmt.close()
      }
    }

    private fun queryStateInfo(key: String, _connection: SQLiteConnection): InnerState {
      // key is bound twice: once echoed back as the output `key` column and once in the where
      // clause. With no GROUP BY, the aggregate yields one row even when nothing matches, with
      // count 0, pkg NULL and sum NULL, which getLong reads as 0. pkg is a bare column in an
      // aggregate, so SQLite takes it from one of the matching rows.
      val _sql: String =
          "select ? as `key`, pkg, count(*) as count, sum(eventSize) as size from event where `key`=?;"
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        _argIndex = 2
        _stmt.bindText(_argIndex, key)
        // Fixed positions match the order of the select list.
        val _columnIndexOfKey: Int = 0
        val _columnIndexOfPkg: Int = 1
        val _columnIndexOfCount: Int = 2
        val _columnIndexOfSize: Int = 3
        val _result: InnerState
        if (_stmt.step()) {
          val _tmpKey: String?
          if (_stmt.isNull(_columnIndexOfKey)) {
            _tmpKey = null
          } else {
            _tmpKey = _stmt.getText(_columnIndexOfKey)
          }
          val _tmpPkg: String?
          if (_stmt.isNull(_columnIndexOfPkg)) {
            _tmpPkg = null
          } else {
            _tmpPkg = _stmt.getText(_columnIndexOfPkg)
          }
          val _tmpCount: Int
          _tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
          val _tmpSize: Long
          _tmpSize = _stmt.getLong(_columnIndexOfSize)
          _result = InnerState(_tmpKey,_tmpPkg,_tmpCount,_tmpSize)
        } else {
          // error() throws IllegalStateException when the statement yields no row.
          error("The query result was empty, but expected a single row to return a NON-NULL object of type <com.dorsazo.server.report.ReportManager.InnerState>.")
        }
        return _result
      } finally {
        _stmt.close()
      }
    }

    @JvmStatic
    fun queryEventStates(
      key: String,
      limit: Int,
      _connection: SQLiteConnection,
    ): List<EventState> {
      // In SQLite, a negative limit means no upper bound, so passing -1 returns every row for the
      // key.
      val _sql: String = "select id, eventSize, filePath, fileSize from event where `key`=? limit ?"
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        _argIndex = 2
        // Bound as the second parameter, after the key.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = 0
        val _columnIndexOfEventSize: Int = 1
        val _columnIndexOfFilePath: Int = 2
        val _columnIndexOfFileSize: Int = 3
        val _result: MutableList<ReportManager.EventState> = mutableListOf<ReportManager.EventState>()
        while (_stmt.step()) {
          val _item: ReportManager.EventState
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEventSize: Int
          _tmpEventSize = _stmt.getLong(_columnIndexOfEventSize).toInt()
          val _tmpFilePath: String?
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          }
          val _tmpFileSize: Long
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          _item = EventState(_tmpId,_tmpEventSize,_tmpFilePath,_tmpFileSize)
          _result.add(_item)
        }
        return _result
      } finally {
        _stmt.close()
      }
    }

    @JvmStatic
    fun queryEventStates2(limit: Int, _connection: SQLiteConnection): List<EventState2> {
      // Same as queryEventStates but across all keys, with the key added as column 1, so the later
      // column positions shift by one.
      val _sql: String = "select id, `key`, eventSize, filePath, fileSize from event limit ?"
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The only parameter is the row limit.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = 0
        val _columnIndexOfKey: Int = 1
        val _columnIndexOfEventSize: Int = 2
        val _columnIndexOfFilePath: Int = 3
        val _columnIndexOfFileSize: Int = 4
        val _result: MutableList<ReportManager.EventState2> = mutableListOf<ReportManager.EventState2>()
        while (_stmt.step()) {
          val _item: ReportManager.EventState2
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpKey: String?
          if (_stmt.isNull(_columnIndexOfKey)) {
            _tmpKey = null
          } else {
            _tmpKey = _stmt.getText(_columnIndexOfKey)
          }
          val _tmpEventSize: Int
          _tmpEventSize = _stmt.getLong(_columnIndexOfEventSize).toInt()
          val _tmpFilePath: String?
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          }
          val _tmpFileSize: Long
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          _item = EventState2(_tmpId,_tmpKey,_tmpEventSize,_tmpFilePath,_tmpFileSize)
          _result.add(_item)
        }
        return _result
      } finally {
        _stmt.close()
      }
    }

    /** The connection-lambda form of dbAddEvent (ashy DaoCallWrapper kind 1). */
    @JvmStatic
    fun insertEvent(
      impl: ReportManager_EventDao_Impl,
      event: ReportManager.Event,
      _connection: SQLiteConnection,
    ): Long = addEventInner(impl, _connection, event)

    /**
     * Kept in the companion, so it takes the DAO instance to reach its insert adapter; dbAddEvent
     * and insertEvent both end here.
     */
    private fun addEventInner(
      impl: ReportManager_EventDao_Impl,
      _connection: SQLiteConnection,
      event: ReportManager.Event,
    ): Long = impl.__insertAdapterOfEvent.insertAndReturnId(_connection, event)
  }
}
