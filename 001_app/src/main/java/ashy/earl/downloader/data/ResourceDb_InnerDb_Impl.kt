/*
 * Sets up the Room database behind ResourceDb.InnerDb, which holds a single `resource` table. The
 * open delegate creates, drops and validates that table and records a schema identity hash. Room
 * calls createAllTables on a fresh file, calls onPreMigrate and onPostMigrate around migrations,
 * and calls onValidateSchema to compare the stored layout with the expected one. onOpen then
 * starts invalidation tracking. The invalidation tracker and clearAllTables both name only
 * `resource`, and getResourceDao returns one DAO that is built lazily and then shared.
 */
package ashy.earl.downloader.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION"])
internal class ResourceDb_InnerDb_Impl : ResourceDb.InnerDb() {
  /**
   * The DAO is built on the first getResourceDao call and reused after that, so every caller gets
   * the same instance bound to this database.
   */
  private val _resourceDb: Lazy<ResourceDb.ResourceDao> = lazy { ResourceDb_ResourceDao_Impl(this) }

  public override fun createOpenDelegate(): RoomOpenDelegate {
    // The schema version is 3. The first hash is the same value createAllTables writes into
    // room_master_table, so Room can check the stored identity against the schema this code
    // expects.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "ca4673c1112f7085b4632c1f61cd7eaf", "f25e602717933c0e8f086683898c4d2d") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Every column is NOT NULL and id is AUTOINCREMENT. This must match the column checks in
        // onValidateSchema, because changing only one side makes validation fail on the next open.
        connection.execSQL("""
            CREATE TABLE IF NOT EXISTS `resource` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `url` TEXT NOT NULL, `etag` TEXT NOT NULL, `path` TEXT NOT NULL, `size` INTEGER NOT NULL, `md5` TEXT NOT NULL, `mime` TEXT NOT NULL, `encoding` TEXT NOT NULL, `headers` TEXT NOT NULL)
        """.trimIndent())
        connection.execSQL("""
            CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)
        """.trimIndent())
        // INSERT OR REPLACE on a fixed id keeps room_master_table at a single row, so a rewrite
        // overwrites the stored hash instead of adding another row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ca4673c1112f7085b4632c1f61cd7eaf')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only `resource` is dropped here, and room_master_table is left in place.
        connection.execSQL("DROP TABLE IF EXISTS `resource`")
      }

      public override fun onCreate(connection: SQLiteConnection): Unit {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // This must run on every open so that changes to `resource` reach observers registered
        // with the invalidation tracker.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Full-text sync triggers are cleared before migrating, even though this schema declares
        // no FTS tables.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // Compares the table layout the entity expects with the one found in the database.
        val _columnsResource: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The fourth argument is the primary-key position: 1 for id and 0 for every other column,
        // so id is the only key column.
        _columnsResource.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsResource.put("url", TableInfo.Column("url", "TEXT", true, 0, null, 1))
        _columnsResource.put("etag", TableInfo.Column("etag", "TEXT", true, 0, null, 1))
        _columnsResource.put("path", TableInfo.Column("path", "TEXT", true, 0, null, 1))
        _columnsResource.put("size", TableInfo.Column("size", "INTEGER", true, 0, null, 1))
        _columnsResource.put("md5", TableInfo.Column("md5", "TEXT", true, 0, null, 1))
        _columnsResource.put("mime", TableInfo.Column("mime", "TEXT", true, 0, null, 1))
        _columnsResource.put("encoding", TableInfo.Column("encoding", "TEXT", true, 0, null, 1))
        _columnsResource.put("headers", TableInfo.Column("headers", "TEXT", true, 0, null, 1))
        val _foreignKeysResource: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesResource: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoResource: TableInfo = TableInfo("resource", _columnsResource, _foreignKeysResource,
            _indicesResource)
        val _existingResource: TableInfo = TableInfo.read(connection, "resource")
        // Any difference in columns, foreign keys or indices gives a failed result whose message
        // prints both layouts, and Room treats that as an error when opening.
        if (!_infoResource.equals(_existingResource)) {
          return RoomOpenDelegate.ValidationResult(false,
              "resource(ashy.earl.downloader.data.Resource).\n Expected:\n" + _infoResource +
              "\n Found:\n" + _existingResource)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  public override fun createInvalidationTracker(): InvalidationTracker {
    val shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // No shadow tables or views are declared, so only writes to `resource` invalidate observers.
    return InvalidationTracker(this, shadowTablesMap, viewTables, "resource")
  }

  public override fun clearAllTables() {
    // Passing false means no foreign-key handling is done while clearing, which fits because the
    // table has no foreign keys.
    super.performClear(false, "resource")
  }

  public override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val result: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The DAO needs no type converters, so its converter list is empty.
    result.put(ResourceDb.ResourceDao::class, ResourceDb_ResourceDao_Impl.requiredConverters)
    return result
  }

  /**
   * No auto-migration specs or auto-migrations are declared, so this method and the next return
   * empty collections.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val result: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return result
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val result: MutableList<Migration> = mutableListOf()
    return result
  }

  public override fun getResourceDao(): ResourceDb.ResourceDao = _resourceDb.value
}
