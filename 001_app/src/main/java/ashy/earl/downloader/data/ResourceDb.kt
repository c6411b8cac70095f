/*
 * Wraps a per-process Room database of Resource rows whose synchronous methods may only run on the
 * loop from AppGlobals.getDbScope(), which checkThread enforces by throwing IllegalAccessError
 * elsewhere. The asynchronous getResources overload posts a task to that loop, which runs the
 * synchronous overload there and hands the list or error to the caller's callback. getDb gives
 * each process its own database file name, sets both Room executors to DirectExecutor and
 * registers the migrations up to schema version 3.
 */
package ashy.earl.downloader.data

import androidx.room.Dao
import androidx.room.Database
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.binding.ParcelDecoder
import app.json.DirectExecutor
import app.job.CancellableTask
import app.job.FunctionArgTask
import app.job.MessageLoop
import app.pkg2.AppUtils
import app.runtime.AppGlobals

internal class ResourceDb(private val mName: String) {

    private val mDb: ResourceDao = getDb().getResourceDao()

    private val mDbLoop = AppGlobals.getDbScope()

    private fun checkThread() {
        // Compares loop identity, not thread, so the rule holds even if the loop's thread changes.
        if (MessageLoop.current() != mDbLoop) {
            throw IllegalAccessError("This method must access in db thread, current is: ${Thread.currentThread()}")
        }
    }

    private inline fun <T> check(block: () -> T): T {
        checkThread()
        return block()
    }

    private fun getDb(): InnerDb {
        // if the process name is [pkgName], just take mName
        // if the process name startsWith [pkgName], then mName + the rest with [:] replaced to [_]
        // otherwise, mName + the process name with [:] replaced to [_]
        val processName = AppUtils.getProcessName()
        val appPkg = AppGlobals.getPackageName()
        // For example, mName "res", package "pkg" and process "pkg:remote" give "res_remote";
        // process "pkg" gives plain "res".
        val dbName = when {
            // main process should use original db name
            appPkg == processName -> mName
            // Any name with the package as its prefix lands here, so "pkg2" would give mName plus
            // "2".
            processName.startsWith(appPkg) -> {
                val color = processName.substring(appPkg.length)
                mName + color.replace(':', '_')
            }
            else -> mName + processName.replace(':', '_')
        }
        // Has no schema change but is still registered, so that a version-1 file has an upgrade
        // path to version 3.
        val migration_1_2 = object : Migration(1, 2) {
            @Suppress("MagicNumber")
            override fun migrate(database: SupportSQLiteDatabase) {
            }
        }
        val migration_2_3 = object : Migration(2, 3) {
            @Suppress("MagicNumber")
            override fun migrate(database: SupportSQLiteDatabase) {
                // NOT NULL with default '' matches the non-null headers field, and existing rows
                // read back as having no headers.
                database.execSQL("ALTER TABLE resource ADD COLUMN headers TEXT NOT NULL DEFAULT ''")
            }
        }
        return Room.databaseBuilder(AppGlobals.getAppContext(), InnerDb::class.java, dbName)
            .setQueryExecutor(DirectExecutor)
            .setTransactionExecutor(DirectExecutor)
            .addMigrations(migration_1_2, migration_2_3)
            .build()
    }

    fun getAllResources(): List<Resource> = check {
        mDb.getAllResources()
    }

    /**
     * Callable from any thread; the returned task can cancel the lookup before it runs on the db
     * loop.
     */
    fun getResources(url: String, callback: Function2<List<Resource>, Throwable?, Unit>): CancellableTask
        = FunctionArgTask(::getResources, url).withCallback(callback).also {
            mDbLoop.post(it)
        }

    fun getResources(url: String): List<Resource> = check {
        mDb.getResource(url).also {
            val msg = "getResources:$it"
            if (ParcelDecoder.isDebugEnabled()) {
                ParcelDecoder.debug("ddd", msg)
            }
        }
    }

    fun saveResource(resource: Resource): Resource = check {
        mDb.addResource(resource).let {
            // Returns the same instance when the row id matches, otherwise a copy carrying the id
            // the insert reported.
            if (it == resource.id) resource else resource.copy(id = it)
        }.also {
            val msg = "saveResource:$it"
            if (ParcelDecoder.isDebugEnabled()) {
                ParcelDecoder.debug("ddd", msg)
            }
        }
    }

    /**
     * Returns how many rows matched the given items' primary keys and were removed.
     */
    fun deleteResources(list: List<Resource>): Int = check {
        mDb.deleteResources(list).also {
            val msg = "deleteResources:$list, delete $it lines"
            if (ParcelDecoder.isDebugEnabled()) {
                ParcelDecoder.debug("ddd", msg)
            }
        }
    }

    fun deleteResource(resource: Resource) {
        check {
            mDb.deleteResource(resource)
            val msg = "deleteResource:$resource"
            if (ParcelDecoder.isDebugEnabled()) {
                ParcelDecoder.debug("ddd", msg)
            }
        }
    }

    @Dao
    interface ResourceDao {
        /**
         * REPLACE makes saving an existing id overwrite that row instead of failing.
         */
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        fun addResource(resource: Resource) : Long

        @Delete
        fun deleteResource(resource: Resource)

        @Delete
        fun deleteResources(list: List<Resource>): Int

        /**
         * Exact match on url; several rows can share one url because only id is the key.
         */
        @Query("select * from resource where url = :url")
        fun getResource(url: String): List<Resource>

        @Query("select * from resource")
        fun getAllResources(): List<Resource>
    }

    /**
     * Must be raised together with a new Migration whenever the Resource columns change.
     */
    @Database(entities = [Resource::class], version = 3)
    internal abstract class InnerDb : RoomDatabase() {
        abstract fun getResourceDao(): ResourceDao
    }
}
