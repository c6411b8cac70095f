/*
 * Implements ResourceDb.ResourceDao over a RoomDatabase with prepared SQLite statements. The init
 * block builds two adapters once: one inserts or replaces a Resource, and the other deletes a row
 * by id. The public write methods run those adapters inside performBlocking write transactions,
 * while the companion's run* functions call the same adapters on a connection the caller already
 * holds, without opening a transaction of their own. Both queries look up every column index by
 * name, step through the rows, and build a Resource from each one.
 */
package ashy.earl.downloader.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION"])
internal class ResourceDb_ResourceDao_Impl(
  __db: RoomDatabase,
) : ResourceDb.ResourceDao {
  /**
   * This database supplies the connection for every public method through performBlocking.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfResource: EntityInsertAdapter<Resource>

  private val __deleteAdapterOfResource: EntityDeleteOrUpdateAdapter<Resource>
  init {
    this.__db = __db
    // Each of the nine fields binds to the placeholder at the same position in the INSERT,
    // following the table's column order.
    this.__insertAdapterOfResource = object : EntityInsertAdapter<Resource>() {
      // An id of 0 is stored as NULL so that SQLite assigns a new one.
      public override fun createQuery(): String =
          "INSERT OR REPLACE INTO `resource` (`id`,`url`,`etag`,`path`,`size`,`md5`,`mime`,`encoding`,`headers`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      public override fun bind(statement: SQLiteStatement, entity: Resource) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.url)
        statement.bindText(3, entity.etag)
        statement.bindText(4, entity.path)
        statement.bindLong(5, entity.size)
        statement.bindText(6, entity.md5)
        statement.bindText(7, entity.mime)
        statement.bindText(8, entity.encoding)
        statement.bindText(9, entity.headers)
      }
    }
    this.__deleteAdapterOfResource = object : EntityDeleteOrUpdateAdapter<Resource>() {
      // Only id decides which row is deleted, and every other field of the passed Resource is
      // ignored.
      public override fun createQuery(): String = "DELETE FROM `resource` WHERE `id` = ?"

      public override fun bind(statement: SQLiteStatement, entity: Resource) {
        statement.bindLong(1, entity.id)
      }
    }
  }

  /**
   * The arguments mean not read-only and inside a transaction. The result is the row id, which is
   * the one SQLite assigned when resource.id was 0.
   */
  public override fun addResource(resource: Resource): Long = performBlocking(__db, false,
      true) { _connection ->
    __insertAdapterOfResource.insertAndReturnId(_connection, resource)
  }

  public override fun deleteResource(resource: Resource): Unit = performBlocking(__db, false,
      true) { _connection ->
    __deleteAdapterOfResource.handle(_connection, resource)
  }

  /**
   * Returns the total number of rows removed, and a Resource whose id matches no row adds 0 to
   * that total.
   */
  public override fun deleteResources(resources: List<Resource>): Int = performBlocking(__db,
      false, true) { _connection ->
    __deleteAdapterOfResource.handleMultiple(_connection, resources)
  }

  public override fun getResource(url: String): List<Resource> {
    // Exact match on url, as the @Query of ResourceDao says; several rows may come back (one
    // url can have a complete and a partial file). The list is empty when none match.
    val _sql: String = "select * from resource where url = ?"
    // Runs read-only and without a transaction, since it is a single SELECT.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when a column lookup, bind or read throws.
      try {
        _stmt.bindText(1, url)
        // Indices are resolved by name once, before stepping, so reads do not depend on the column
        // order of select *. A column missing from the result throws at this point.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfEtag: Int = getColumnIndexOrThrow(_stmt, "etag")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
        val _columnIndexOfMd5: Int = getColumnIndexOrThrow(_stmt, "md5")
        val _columnIndexOfMime: Int = getColumnIndexOrThrow(_stmt, "mime")
        val _columnIndexOfEncoding: Int = getColumnIndexOrThrow(_stmt, "encoding")
        val _columnIndexOfHeaders: Int = getColumnIndexOrThrow(_stmt, "headers")
        val _result: MutableList<Resource> = mutableListOf()
        while (_stmt.step()) {
          // getText results are used as non-null Strings, which relies on the table's NOT NULL
          // constraints.
          val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
          val _tmpUrl: String = _stmt.getText(_columnIndexOfUrl)
          val _tmpEtag: String = _stmt.getText(_columnIndexOfEtag)
          val _tmpPath: String = _stmt.getText(_columnIndexOfPath)
          val _tmpSize: Long = _stmt.getLong(_columnIndexOfSize)
          val _tmpMd5: String = _stmt.getText(_columnIndexOfMd5)
          val _tmpMime: String = _stmt.getText(_columnIndexOfMime)
          val _tmpEncoding: String = _stmt.getText(_columnIndexOfEncoding)
          val _tmpHeaders: String = _stmt.getText(_columnIndexOfHeaders)
          _result.add(Resource(_tmpId, _tmpUrl, _tmpEtag, _tmpPath, _tmpSize, _tmpMd5, _tmpMime,
              _tmpEncoding, _tmpHeaders))
        }
        // The filled list becomes the result of the performBlocking block after step() returns
        // false.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getAllResources(): List<Resource> {
    // There is no ORDER BY, so rows come back in the order SQLite returns them, and an empty table
    // gives an empty list.
    val _sql: String = "select * from resource"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfEtag: Int = getColumnIndexOrThrow(_stmt, "etag")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
        val _columnIndexOfMd5: Int = getColumnIndexOrThrow(_stmt, "md5")
        val _columnIndexOfMime: Int = getColumnIndexOrThrow(_stmt, "mime")
        val _columnIndexOfEncoding: Int = getColumnIndexOrThrow(_stmt, "encoding")
        val _columnIndexOfHeaders: Int = getColumnIndexOrThrow(_stmt, "headers")
        val _result: MutableList<Resource> = mutableListOf()
        while (_stmt.step()) {
          val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
          val _tmpUrl: String = _stmt.getText(_columnIndexOfUrl)
          val _tmpEtag: String = _stmt.getText(_columnIndexOfEtag)
          val _tmpPath: String = _stmt.getText(_columnIndexOfPath)
          val _tmpSize: Long = _stmt.getLong(_columnIndexOfSize)
          val _tmpMd5: String = _stmt.getText(_columnIndexOfMd5)
          val _tmpMime: String = _stmt.getText(_columnIndexOfMime)
          val _tmpEncoding: String = _stmt.getText(_columnIndexOfEncoding)
          val _tmpHeaders: String = _stmt.getText(_columnIndexOfHeaders)
          _result.add(Resource(_tmpId, _tmpUrl, _tmpEtag, _tmpPath, _tmpSize, _tmpMd5, _tmpMime,
              _tmpEncoding, _tmpHeaders))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * This empty list is what the database's getRequiredTypeConverterClasses reports for this DAO.
     */
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()

    /** The write bodies run on an open connection (ResourceCallWrapper / DaoCallWrapper). */
    @JvmStatic
    public fun runInsertResource(dao: ResourceDb_ResourceDao_Impl, resource: Resource,
        connection: SQLiteConnection): Long =
        dao.__insertAdapterOfResource.insertAndReturnId(connection, resource)

    /**
     * Unlike deleteResource, this returns the number of deleted rows, which is 0 or 1 because id
     * is the primary key.
     */
    @JvmStatic
    public fun runDeleteResource(dao: ResourceDb_ResourceDao_Impl, resource: Resource,
        connection: SQLiteConnection): Int = dao.__deleteAdapterOfResource.handle(connection, resource)

    /**
     * Deletes each Resource by id on the caller's connection and returns the total count removed.
     */
    @JvmStatic
    public fun runDeleteResources(dao: ResourceDb_ResourceDao_Impl, resources: List<Resource>,
        connection: SQLiteConnection): Int = dao.__deleteAdapterOfResource.handleMultiple(connection, resources)
  }
}
