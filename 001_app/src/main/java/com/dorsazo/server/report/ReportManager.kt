/*
 * Stores JSON events, each with an optional attachment zip, in a Room table and periodically packs
 * them into one zip for upload, then deletes what was uploaded. reportEvent checks the JSON and
 * posts dbSaveEvent to dbLoop, which compresses the event and inserts the row, then posts
 * didAddEvent to mainLoop to update the key's ReportState in policyStates. scheduleReport picks
 * the earliest due key and chains fetchEvents, didGotEvents, the upload, didReport,
 * dbDeleteAndUpdateStates and didFinishReport, keeping reportTask non-null throughout so only one
 * report runs at a time. Database and file work is posted to dbLoop and policyStates is filled by
 * work posted to mainLoop. trimDb and initReport cap each key's row count and size and the size of
 * the database file.
 */
package com.dorsazo.server.report

import android.app.ActivityManager
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import android.util.Log
import androidx.room.ColumnInfo
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.Index
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteQuery
import app.runtime.AppGlobals
import app.runtime.BaseModule
import app.net2.NetDeviceHelper
import executor.DbExecutor
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.zip.DataFormatException
import java.util.zip.Deflater
import java.util.zip.Inflater
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.math.abs
import kotlin.math.floor
import app.netcore.EngineBase
import app.callback.ResultCallback
import org.json.JSONException
import org.json.JSONObject
import dorsazo.client.KeyValueStore as KvProvider
import record.Recorders
import app.screen3.ScreenManager
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.FileUploadUtils
import app.shell.LogSender
import app.pkg2.AppUtils
import app.binding.BoundFunction
import app.job.CancellableTask
import app.job.FunctionArgTask
import app.job.Arg5Task as FunctionArgs5Task
import app.job.FunctionTask
import app.binding.BoundFunction as PairArgTask
import app.binding.ParcelDecoder

/**
 * A module with a private constructor: get() and instance hand out one lazily built shared object,
 * while create() builds a separate object with its own empty state and timers.
 */
class ReportManager private constructor() : BaseModule() {
    /**
     * scheduleReport does nothing until this manager is inited.
     */
    private val screenManager = ScreenManager.get()

    // 上报策略。
    data class Policy(
        @PrimaryKey(autoGenerate = true) val id: Long,
        @ColumnInfo val key: String,
        val policy: String,
        val lastReportTime: Long,
    )

    @Dao
    abstract class PolicyDao {
        @Query("select * from policy")
        abstract fun getPolicies(): List<Policy>

        @Insert
        abstract fun savePolicy(policy: Policy)
    }


    // event 事件，压缩后才进数据库
    @Entity(indices = [Index("key")])
    class Event(
        @PrimaryKey(autoGenerate = true) val id: Long,
        val pkg: String,
        val key: String,
        val event: ByteArray,
        val fileSize: Long,
        val filePath: String?,
        val eventSize: Int,
    )

    /**
     * Row projection for the per-key trims in trimDb: the id to delete, plus the sizes and
     * attachment path needed to adjust totals and remove the file.
     */
    data class EventState(
        val id: Long,
        val eventSize: Int,
        val filePath: String?,
        val fileSize: Long,
    )

    /**
     * Like EventState but with the key, for the oldest-first trim in trimDb that spans all keys.
     */
    data class EventState2(
        val id: Long,
        val key: String?,
        val eventSize: Int,
        val filePath: String?,
        val fileSize: Long,
    )

    /**
     * Per-key totals: the number of rows and the sum of compressed event bytes plus attachment
     * bytes; the query always fills pkg with an empty string.
     */
    data class InnerState(
        val key: String?,
        val pkg: String?,
        val count: Int,
        val size: Long,
    )

    /**
     * Every call blocks on the database, so callers in this class run them inside work posted to
     * dbLoop.
     */
    @Dao
    abstract class EventDao {
        @Insert
        abstract fun dbAddEvent(event: Event): Long

        /**
         * Pages through one key oldest first by id; fetchEvents reads pages of 100 with offsets 0,
         * 100, 200 and so on.
         */
        @Query("select * from event where `key`=:key order by id asc limit :limit offset :offset")
        abstract fun getEvents(key: String, offset: Int, limit: Int): List<Event>

        @Query("select distinct `key` from event")
        abstract fun getKeys(): List<String>

        /**
         * Aggregates one key; the callers here pass keys just read from getKeys.
         */
        @Query("select `key` as `key`, '' as pkg, count(*) as `count`, sum(eventSize+fileSize) as size from event where `key`=:key")
        abstract fun getStateInfo(key: String): InnerState

        /**
         * Totals for every key in the table: one distinct-key query, then one aggregate query per
         * key.
         */
        fun getStateInfos(): List<InnerState> {
            return getStateInfos(getKeys())
        }

        // 给定keys，返回信息
        fun getStateInfos(keys: Collection<String>): List<InnerState> {
            val ret = ArrayList<InnerState>()
            for (key in keys) {
                ret.add(getStateInfo(key))
            }
            return ret
        }

        /**
         * Returns the oldest rows of one key first, so the trims drop the earliest events.
         */
        @Query("select id, eventSize, filePath, fileSize from event where `key`=:key order by id asc limit :count")
        abstract fun getEventStates(key: String, count: Int): List<EventState>

        @Query("select id, `key`, eventSize, filePath, fileSize from event order by id asc limit :count")
        abstract fun getEventStates2(count: Int): List<EventState2>


        /**
         * Executes the delete statement built by deleteEvents.
         */
        @RawQuery
        abstract fun deleteEventsInner(querys: SupportSQLiteQuery): Int

        /**
         * Deletes at most 1000 ids per statement to keep the IN list short; for 2500 ids it issues
         * batches of 1000, 1000 and 500 and returns 2500, the number of ids passed rather than the
         * number of rows removed.
         */
        fun deleteEvents(ids: LongArray): Int {
            if (ids.isEmpty()) return 0
            var idx = 0
            while (idx < ids.size) {
                var idpart = StringBuilder()
                var id = 0
                for (i in idx until Math.min(idx + 1000, ids.size)) {
                    // Puts a comma before every id except the first of the batch.
                    if (id != 0) idpart.append(',')
                    idpart.append(ids[i])
                    id++
                }
                deleteEventsInner(SimpleSQLiteQuery("delete from event where id in (${idpart})", null))
                idx += 1000
            }
            return ids.size
        }
    }

    /**
     * Schema version 3 holds only the event table; Room upgrades older files through the
     * migrations registered on mDb.
     */
    @Database(
        entities = [Event::class], version = 3, exportSchema = false
    )
    abstract class InnerDb : RoomDatabase() {
        abstract fun eventDao(): EventDao
    }

    /**
     * Removes the policy table from version 1 files.
     */
    private val MIGRATION_1_2 = object : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("drop table policy")
        }
    }
    private val MIGRATION_2_3 = object : Migration(2, 3) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Going from version 2 to 3 discards all stored events and recreates the table to
            // match Event, because Room checks the table against the entity when it opens the
            // file.
            database.execSQL("drop table if exists event")
            database.execSQL(
                """
                create table event(
                id integer primary key autoincrement not null,
                pkg text not null, `key` text not null, event blob not null,
                fileSize integer not null, filePath text, eventSize integer not null)
            """.trimIndent()
            )
            // The index name matches the one Room derives for Index("key") on table event, so
            // schema validation accepts it.
            database.execSQL("create index index_event_key on event(`key`)")
        }
    }

    /**
     * In-memory mirror of the table totals per event key, plus each key's policy and last report
     * time; this class adds entries but never removes them, and updateStates only zeroes them.
     */
    private val policyStates = HashMap<String, ReportState>()

    /**
     * Scheduling record for one key; pkg is the package of the first event seen for the key, or
     * empty when the key was first loaded from the database.
     */
    class ReportState(val key: String, val pkg: String) {
        // dbCount and dbSize are raised per insert by didAddEvent and replaced with database
        // totals by updateStates.
        var dbCount: Int = 0
        var dbSize: Long = 0
        // -1 means no report has finished for this key in this process; all times are on the
        // SystemClock.uptimeMillis base.
        var lastReportTime: Long = -1L
        // The last event JSON received for this key, printed only by the report shell command.
        var lastReport: String = ""
        // A new key uses the six-hour interval until an event brings another policy.
        var policy: Int = POLICY_6_HOURS

        // A key that never reported is due now; otherwise it is due at its last report plus the
        // interval. For example, a 60-second key last reported at 1,000 ms uptime is due at 61,000
        // ms. Unknown policy values fall back to six hours.
        fun nextReportTime(now: Long): Long {
            return when (policy) {
                POLICY_NOW -> return now
                // 30 秒策略也按 60 秒间隔上报
                POLICY_30_SECOND -> if (lastReportTime != -1L) lastReportTime + DELAY_60_SECONDS else now
                POLICY_60_SECOND -> if (lastReportTime != -1L) lastReportTime + DELAY_60_SECONDS else now
                POLICY_6_HOURS -> if (lastReportTime != -1L) lastReportTime + DELAY_6_HOURS else now
                else -> if (lastReportTime != -1L) lastReportTime + DELAY_6_HOURS else now
            }
        }

        companion object {
            /**
             * Gives a readable policy name for logs and the report command.
             */
            fun policyToStr(policy: Int): String {
                return when (policy) {
                    POLICY_NOW -> "now"
                    POLICY_30_SECOND -> "every-30-seconds"
                    POLICY_60_SECOND -> "every-60-seconds"
                    POLICY_6_HOURS -> "every-6-hours"
                    else -> "unknow-$policy"
                }
            }

            private const val DELAY_60_SECONDS: Long = 60 * 1000
            /**
             * 6 × 60 × 60 × 1000 = 21,600,000 ms.
             */
            private const val DELAY_6_HOURS: Long = 6 * 60 * 60 * 1000
        }
    }


    /**
     * mainLoop carries state updates and timers, and dbLoop carries every database and file job;
     * work moves between them by posting tasks.
     */
    private val mainLoop = AppGlobals.mainScope
    private val dbLoop = AppGlobals.dbScope

    /**
     * Counter for temporary zip names; it restarts with the process and is read only under
     * nextTmpName's lock.
     */
    private var fileTmpIndex = 0

    /**
     * Holds attachment zips: temporary tmp_N.zip files from zipFiles and N.zip files renamed into
     * it by dbSaveEvent.
     */
    private val fileDir = File(AppGlobals.appContext.filesDir, "event_files")
    /**
     * This is the path Room uses for the database named report_db, so its length measures the Room
     * file.
     */
    private var dbFile =
        File(AppGlobals.appContext.filesDir.parent, "databases/report_db")
    /**
     * Marker file that exists while initReport trims the database in place.
     */
    private var dbTrimFile = File(dbFile.parent, "${dbFile.name}-triming")

    /**
     * Stores the last attachment index across restarts, so renamed files keep unique names.
     */
    private val kv = KvProvider.kvStore()

    /**
     * Target uptime of the armed check timer; Long.MAX_VALUE means no timer has been armed, and
     * the report command then shows no next time.
     */
    private var reportTime = Long.MAX_VALUE

    /**
     * Holds a fetch, upload, delete or retry wait; scheduleReport returns at once while this is
     * set.
     */
    private var reportTask: CancellableTask? = null  // 运行的task
    private var reportCheckTask: CancellableTask? =
        null  // 定时检查的task，reportTask为空时reportCheckTask才有效

    /**
     * Writer from the most recent fetch; it carries the error and time for the report command and
     * tells updateStates which keys were just reported.
     */
    private var lastReportInfo: CameraReportWriter? = null

    /**
     * Copies only key, pkg, count and size into new objects, so trimDb on dbLoop can decrement
     * them without touching policyStates; the copies carry the default policy.
     */
    private fun getTrimStates(): ArrayList<ReportState> {
        val infos = ArrayList<ReportState>()
        for (r in policyStates.values) {
            val ri = ReportState(r.key, r.pkg)
            ri.dbSize = r.dbSize
            ri.dbCount = r.dbCount
            infos += ri
        }
        return infos
    }

    /**
     * Runs on dbLoop. The JSON is stored deflated, and an attachment is moved into fileDir under
     * the next persisted index: a stored index of 41 names the file 42.zip and then stores 42. The
     * row is inserted before didAddEvent is posted, so the in-memory totals count only rows that
     * are already in the table.
     */
    internal fun dbSaveEvent(pkg: String, key: String, json: String, file: File?, policy: Int) {
        val data = json.compresses()
        val event: Event = if (file == null) {
            Event(id = 0L, key = key, pkg = pkg, event = data, fileSize = 0L, filePath = null, eventSize = data.size)
        } else {
            // 移动文件，重新命名
            var fileIdx: Int = kv.get(KEY_REPORT_FILE_INDEX)?.toIntOrNull() ?: 0
            fileIdx += 1
            val newPath = File(fileDir, "$fileIdx.zip")
            val e =
                Event(id = 0L, key = key, pkg = pkg, event = data, fileSize = file.length(), filePath = newPath.absolutePath, eventSize = data.size)
            file.renameTo(newPath)
            kv.put(KEY_REPORT_FILE_INDEX, fileIdx.toString())
            e
        }
        mDb.eventDao().dbAddEvent(event)
        mainLoop.post(FunctionArgTask(this::didAddEvent, event, json, policy))
    }

    /**
     * Runs on mainLoop after each insert.
     */
    internal fun didAddEvent(insertEvent: Event, json: String, policy: Int) {
        val key = insertEvent.key
        // Creates the key's state on its first event, with the package from that event.
        val info = policyStates.getOrElse(key) { ReportState(insertEvent.key, insertEvent.pkg).also { policyStates[key] = it } }
        info.dbCount += 1
        info.dbSize += insertEvent.eventSize + insertEvent.fileSize
        info.lastReport = json

        // POLICY_NOT_CHANGE (0) keeps whatever policy the key already has.
        if (policy != 0) {
            if (policy != info.policy) {
                "ReportManager~ ${insertEvent.key} policy changed: ${ReportState.Companion.policyToStr(info.policy)} -> ${
                    ReportState.Companion.policyToStr(
                        policy
                    )
                }".also {
                    if (ParcelDecoder.isLogEnabled()) {
                        ParcelDecoder.debug("report", null, it, null)
                    }
                }
                info.policy = policy
            }
        }

        // Any key past 10,000 rows or 50 MiB, or a database file above 100 MiB, starts a trim on
        // dbLoop using a snapshot of all keys.
        if (info.dbCount >= MAX_COUNT_ONE_RECORD || info.dbSize >= MAX_SIZE_ONE_RECORD || dbFile.length() > MAX_DB_FILE_SIZE) {
            dbLoop.post(FunctionArgTask(this::trimDb, getTrimStates()))
        }
        // Runs after every insert, so a POLICY_NOW key reports at once and other keys re-arm the
        // timer when their due time moves.
        scheduleReport()
    }

    companion object {
        /**
         * Built on the first access through get() or instance.
         */
        private val SELF by lazy { ReportManager() }

        @JvmStatic
        fun get(): ReportManager = SELF

        /** The manager as the module that schedules the reports. */
        @JvmStatic
        val instance: ReportManager
            get() = SELF

        /**
         * Returns a new object, not the shared one from get().
         */
        @JvmStatic
        fun create(): ReportManager = ReportManager()

        /**
         * Cap on bytesWritten per report zip; fetchEvents stops adding events once the cap is
         * reached.
         */
        private const val MAX_SIZE_ONE_ZIP: Long = 5 * 1024 * 1024  // 5M of report.zip
        /**
         * Per-key row limit; trimDb brings a key back to MAX_COUNT_ONE_RECORD × TRIM_RATIO = 8,000
         * rows.
         */
        const val MAX_COUNT_ONE_RECORD: Int = 10000
        /**
         * Per-key limit on stored bytes; the trims aim for 50 MiB × 0.8 = 40 MiB.
         */
        private const val MAX_SIZE_ONE_RECORD: Int = 50 * 1024 * 1024   // On device 50M
        /**
         * Limit on the report_db file. Above it, trimDb deletes the oldest rows of all keys toward
         * 80 MiB, and initReport may trim or delete the file.
         */
        private const val MAX_DB_FILE_SIZE: Int = 100 * 1024 * 1024
        const val TRIM_RATIO: Float = 0.8f

        private const val TAG = "ReportManager"
        /**
         * KV key for the last attachment file number used.
         */
        private const val KEY_REPORT_FILE_INDEX = "report_event_file_index"

        /**
         * Sorts ascending by policy number, so POLICY_NOW (1) comes before POLICY_6_HOURS (3); the
         * numbers do not follow interval length, since POLICY_60_SECOND is 4.
         */
        private val POLICY_COMPARATOR = Comparator<ReportState> { left, right -> left.policy - right.policy }

        /**
         * Returns null for any string that org.json cannot parse, and reportEvent then drops the
         * event.
         */
        private fun String.checkJson(): JSONObject? {
            return try {
                JSONObject(this)
            } catch (e: JSONException) {
                null
            }
        }

        /**
         * Deflates the string's UTF-8 bytes in zlib format at the highest level, draining 512
         * bytes at a time until the deflater is finished, then frees its native memory with end().
         */
        fun String.compresses(): ByteArray {
            val inputBytes = this.toByteArray()
            val compressor = Deflater(Deflater.BEST_COMPRESSION)
            compressor.setInput(inputBytes)
            compressor.finish()
            val bos = ByteArrayOutputStream()
            val buf = ByteArray(512)!!
            while (!compressor.finished()) {
                val get = compressor.deflate(buf)
                if (get > 0) {
                    bos.write(buf, 0, get)
                }
            }
            compressor.end()
            return bos.toByteArray()!!
        }


        /**
         * Reverses compresses and throws DataFormatException when the bytes are not zlib data; the
         * output is decoded with the platform default charset.
         */
        @Throws(DataFormatException::class)
        fun ByteArray.decompresses(): String {
            val bOut: ByteArrayOutputStream
            val de = Inflater()
            de.setInput(this)
            bOut = ByteArrayOutputStream()
            val tempbuf = ByteArray(512)!!
            while (!de.finished()) {
                val get = de.inflate(tempbuf)
                if (get > 0) {
                    bOut.write(tempbuf, 0, get)
                }
            }
            de.end()
            return bOut.toString()
        }

        /**
         * Formats time relative to now on the uptime clock. Under one day it gives hh:mm:ss.mmm,
         * so 3,723,004 ms ahead prints as 01:02:03.004 later. A day or more prints raw
         * milliseconds, for example 90000000 ms ago.
         */
        fun timeToString(time: Long, now: Long = SystemClock.uptimeMillis()): String {
            val interval = time - now
            val later = interval > 0
            val str = if (later) "later" else "ago"
            var gap = abs(interval)
            if (gap < ONE_DAY) {
                val h: Int = (gap / ONE_HOUR).toInt()
                gap %= ONE_HOUR
                val m: Int = (gap / ONE_MIN).toInt()
                gap %= ONE_MIN
                val s: Int = (gap / ONE_SECOND).toInt()
                gap %= ONE_SECOND
                val ms: Int = (gap).toInt()
                return "%02d:%02d:%02d.%03d %s".format(Locale.CHINA, h, m, s, ms, str)
            }
            return "$gap ms $str"
        }

        /**
         * Policy values passed with events; 0 keeps the key's current policy.
         */
        const val POLICY_NOT_CHANGE = 0
        const val POLICY_NOW = 1
        const val POLICY_30_SECOND = 2
        const val POLICY_6_HOURS = 3
        const val POLICY_60_SECOND = 4

        private const val ONE_SECOND = 1000L
        private const val ONE_MIN = ONE_SECOND * 60
        private const val ONE_HOUR = ONE_MIN * 60
        private const val ONE_DAY = ONE_HOUR * 24

    }

    /**
     * Receives the fetchEvents result. Each path either hands reportTask to the next step or
     * clears it and reschedules, because a non-null reportTask blocks scheduleReport.
     */
    internal fun didGotEvents(info: CameraReportWriter?, e: Throwable?) {
        if (e != null) {
            e.printStackTrace()
            reportTask = null
            scheduleReport()
            return
        }

        // Kept even for an empty result, so the report command shows the latest fetch.
        lastReportInfo = info

        // An empty reportMap means there is nothing to upload, and fetchEvents has already deleted
        // the zip.
        if (info!!.reportMap.isEmpty()) {
            reportTask = null
            scheduleReport()
            return
        }

        // The upload's cancel handle becomes reportTask, and its result goes to didReport.
        reportTask = ReportUploadTask(info).runRequest(ResultCallback { r, e -> didReport(r as CameraReportWriter?, e) })
    }

    /**
     * Handles the upload result. On failure the events stay in the table and a retry is scheduled.
     * On success the ids packed into the zip, and their attachment files, are deleted on dbLoop.
     */
    private fun didReport(info: CameraReportWriter?, e: Throwable?) {
        if (ParcelDecoder.isLogEnabled()) {
            ParcelDecoder.debug("report", null, "ReportManager~ didReport", null)
        }
        if (e != null) {
            if (ParcelDecoder.isLogEnabled()) {
                ParcelDecoder.error("report", e, "ReportManager~ didReport error", null)
            }

            // The error and time are kept on the last writer for the report command.
            lastReportInfo?.apply {
                error = e
                lastTime = SystemClock.uptimeMillis()
            }

            // 失败了30s之后再试
            reportTask?.cancel()
            // The retry task itself is stored as reportTask, so no other report starts during the
            // 30-second wait; when it runs it clears reportTask and calls scheduleReport.
            val retryTask = FunctionTask { reportTask = null; scheduleReport() }
            mainLoop.postDelayed(retryTask, 30 * 1000L)
            reportTask = retryTask
            return
        }

        // 上报成功后删除已上报的events
        val counts = info!!.countsBuffer
        // The id buffer grows in steps of 12, so it is cut to the filled count before deletion.
        val ids = counts.ids.copyOf(counts.count)
        // Passes the ids, the reported keys and the attachment paths; the fresh totals it returns
        // go to didFinishReport.
        val delete = FunctionArgTask(this::dbDeleteAndUpdateStates, ids, info.reportMap.keys, info.entries)
            .withCallback(this::didFinishReport)
        dbLoop.post(delete)
        // Holding the delete task keeps scheduleReport blocked until didFinishReport clears it.
        reportTask = delete
    }

    /**
     * updateStates with write set to true stamps lastReportTime only on the keys in the last
     * report, so only their intervals restart.
     */
    internal fun didFinishReport(newStates: List<InnerState>?, e: Throwable?) {
        "ReportManager~ didFinishReport, newStates:$newStates".also {
            if (ParcelDecoder.isLogEnabled()) {
                ParcelDecoder.debug("report", null, it, null)
            }
        }

        // Cleared before either branch, so the scheduleReport call below, or the one in
        // updateStates, can start the next report.
        reportTask = null
        // 如果上报失败了，就要重新试试了
        if (e != null) {
            // The delete failed, so the rows stay in the table and may be packed again in the next
            // report.
            e.printStackTrace()
            lastReportInfo?.apply {
                error = e
                lastTime = SystemClock.uptimeMillis()
            }

            scheduleReport()
            return
        }

        // 否则设置时间
        lastReportInfo?.apply {
            error = null
            lastTime = SystemClock.uptimeMillis()
        }

        // 更新states信息
        updateStates(newStates!!, true)
    }

    /**
     * Runs on dbLoop. It deletes the attachment files first, then the rows in batches, then
     * recomputes totals for every key left in the table, which also refreshes keys that were not
     * in this report.
     */
    internal fun dbDeleteAndUpdateStates(eventIds: LongArray, keys: Set<String>, files: List<String>): List<InnerState> {
        for (file in files) {
            File(file).delete()
        }
        val eventDao = mDb.eventDao()
        eventDao.deleteEvents(eventIds)
        // 更新所有的states
        return eventDao.getStateInfos()
    }

    /**
     * Finds the earliest due time among keys with stored rows. It then either arms a timer for
     * that time or starts one fetch for every key that shares that key's policy.
     */
    internal fun scheduleReport() {
        if (reportTask != null) return

        // fetchEvents reads the screen id, so nothing is fetched before ScreenManager is inited.
        if (!screenManager.isInited) {
            return
        }

        val now = SystemClock.uptimeMillis()
        var policy = POLICY_6_HOURS
        var nextTime = Long.MAX_VALUE
        // Keys with no rows are ignored; on equal times the first key found keeps its policy.
        for ((_, info) in policyStates) {
            if (info.dbCount > 0) {
                val time = info.nextReportTime(now)
                if (time < nextTime) {
                    nextTime = time
                    policy = info.policy
                }
            }
        }

        // 还没到上报时间，定时再检查
        if (nextTime > now) {
            // The timer is re-armed only when the target changes, so repeated calls with the same
            // due time keep the pending task. With no stored rows nextTime stays Long.MAX_VALUE,
            // and no timer is armed while reportTime already holds that value.
            if (nextTime != reportTime) {
                reportTime = nextTime

                reportCheckTask?.cancel()
                val delay = nextTime - now
                // The timer callback clears its own handle and runs the selection again.
                val checkTask = FunctionTask { reportCheckTask = null; scheduleReport() }
                mainLoop.postDelayed(checkTask, delay)
                reportCheckTask = checkTask
                "ReportManager~ scheduleReport, next report ${delay / 1000}s later".also {
                    if (ParcelDecoder.isLogEnabled()) {
                        ParcelDecoder.debug("report", null, it, null)
                    }
                }
            }
            return
        }

        // 禁用定时任务
        reportCheckTask?.cancel()
        // A due report replaces any pending check timer.
        reportCheckTask = null

        // 取出同周期的所有event，然后放到一起报告
        val states = ArrayList<ReportState>().also {
            // Every key on the chosen policy is included, not only the due one. For example, two
            // 60-second keys, one of them last reported 30 s ago, go into the same zip.
            for ((_, state) in policyStates) {
                if (state.policy == policy && state.dbCount > 0) it += state
            }
        }

        if (states.isEmpty()) return

        states.sortWith(POLICY_COMPARATOR)

        // 最多捞5m的event数据
        val task = PairArgTask(this::fetchEvents, states, MAX_SIZE_ONE_ZIP).withCallback(this::didGotEvents)
        // Set before posting, so another call cannot start a second fetch.
        reportTask = task
        dbLoop.post(task)
    }

    /**
     * Runs on dbLoop. It writes events_report.zip with a request.json entry shaped as {"sid":<id>,
     * "key":[events...],"key2":[...]} followed by each referenced attachment entry under a numeric
     * name. Events are read per key in pages of 100, oldest first, and each event's id is recorded
     * so it can be deleted after the upload.
     */
    internal fun fetchEvents(events: List<ReportState>, maxSize: Long): CameraReportWriter {
        val t = SystemClock.uptimeMillis()
        val reportFile = File(AppGlobals.appContext.filesDir, "events_report.zip")
        // The writer's ordered mode depends only on the first state's policy.
        val orderedCamera = events.isNotEmpty() && events.first().policy == POLICY_60_SECOND
        val doc = CameraReportWriter(reportFile, orderedCamera)
        val id = ScreenManager.get().screenInfo!!.id
        // The previous report zip is removed before a new one is opened at the same path.
        reportFile.delete()
        val zipStream = ZipOutputStream(FileOutputStream(reportFile))
        zipStream.setLevel(Deflater.BEST_COMPRESSION)
        zipStream.putNextEntry(ZipEntry("request.json"))
        // Opens the top-level object; the closing brackets are written only after all keys are
        // done.
        doc.writeBytes(zipStream, "{\"sid\":$id, ".toByteArray())
        doc.zipStream = zipStream

        val eventDao = mDb.eventDao()
        page@ for (preport in events) {
            var offset = 0
            while (true) {
                // Pages by offset; no rows are deleted during the fetch, so the offsets stay
                // stable.
                val eventsInpage = eventDao.getEvents(preport.key, offset, 100)
                offset += 100
                // An empty page ends this key and moves on to the next state.
                if (eventsInpage.isEmpty()) {
                    continue@page
                }
                val out = doc.zipStream!!
                val cur = eventsInpage[0].key
                // 换了 key，收尾上一段并打开新的一段
                if (cur != doc.cameraJson) {
                    // The first key opens its array; each later key first closes the previous one,
                    // writing ],"other":[ for a key named other.
                    if (doc.cameraJson.isEmpty()) {
                        doc.writeBytes(out, "\"$cur\":[".toByteArray())
                    } else {
                        doc.writeBytes(out, "],\"$cur\":[".toByteArray())
                    }
                    doc.cameraJson = cur
                    // open marks that the next element needs no leading comma.
                    doc.open = true
                    // Events of the camera key are not written here but are passed to
                    // postProcessForOldCameraReport.
                    doc.ready = cur == "camera"
                }
                ParcelDecoder.verbose("ReportInfo", null, "zipEvents: ${eventsInpage.size}", null)
                for (event in eventsInpage) {
                    val counts = doc.countsBuffer
                    // Grows the id buffer by 12 slots when it is full.
                    if (counts.count == counts.ids.size) {
                        counts.ids = counts.ids.copyOf(counts.count + 12)
                    }
                    // Every event read is recorded for deletion, including the one that reaches
                    // the size cap.
                    counts.ids[counts.count++] = event.id

                    val jsonStr = event.event.decompresses()
                    if (!doc.ready) {
                        // The first element after an array opens gets no comma; every later one
                        // does.
                        if (doc.open) {
                            doc.open = false
                        } else {
                            out.write(','.code)
                        }
                        val filePath = event.filePath
                        val file = if (filePath != null) File(filePath) else null
                        // 把附件里的文件名替换成序号，下载时根据这个关系保存数据
                        val json = if (filePath != null && file != null && file.exists() && file.length() != 0L) {
                            // The path is recorded so the attachment is copied into the zip below
                            // and deleted after a successful upload.
                            doc.entries.add(filePath)
                            // Each entry name in the attachment becomes a JSON field whose value
                            // is a three-digit number counted across the whole report. For
                            // example, entries a.jpg and b.txt with cameraCounts at 4 get "004"
                            // and "005" in set order, and extras maps path.name to each number.
                            val zipInfo = get().parseZipInfoJson(file)
                            val jobj = JSONObject(jsonStr)
                            for (name in zipInfo) {
                                val index = "%03d".format(Locale.CHINA, doc.cameraCounts++)
                                doc.extras["$filePath.$name"] = index
                                jobj.put(name, index)
                            }
                            // Attachment bytes count toward the 5 MiB cap even though they are
                            // copied later.
                            doc.bytesWritten += file.length()
                            jobj.toString()
                        } else {
                            jsonStr
                        }
                        doc.writeBytes(out, json.toByteArray())
                        // reportMap holds the last raw JSON per key; its keys mark which keys were
                        // reported.
                        doc.reportMap[cur] = jsonStr
                        // Leaves this page once the cap is reached; the checks below then end the
                        // paging loop and the state loop too.
                        if (doc.bytesWritten >= maxSize) {
                            break
                        }
                    }
                    doc.postProcessForOldCameraReport(out, jsonStr, !doc.ready)
                }
                doc.postProcessForOldCameraReport(out, "", true)
                out.flush()
                // Cap reached, so paging stops.
                if (doc.bytesWritten >= maxSize) {
                    break
                }
            }
            // Reached only after the cap stops paging, because an empty page continues the outer
            // loop instead; so this ends the fetch.
            break
        }

        val out = doc.zipStream!!
        // Closes the last array and the object only when at least one key was opened.
        if (doc.cameraJson.isNotEmpty()) out.write("]}".toByteArray())
        out.closeEntry()
        val buf = ByteArray(4096)
        for (entry in doc.entries) {
            val file = File(entry)
            // Empty or absent attachment files are skipped; File.length returns 0 for a file that
            // does not exist.
            if (entry.isEmpty() || file.length() == 0L) {
                "file length is 0: $entry".also {
                    if (ParcelDecoder.isLogEnabled()) {
                        ParcelDecoder.verbose("ddd", null, it, null)
                    }
                }
                continue
            }
            val zip = try {
                // A file removed since its event was read is skipped.
                ZipFile(entry)
            } catch (e: FileNotFoundException) {
                continue
            }
            val files = zip.entries()
            while (files.hasMoreElements()) {
                val zipEntry = files.nextElement()
                // Only entries that received a number above are copied, with that number as the
                // entry name.
                val name = doc.extras["$entry.${zipEntry.name}"] ?: continue
                out.putNextEntry(ZipEntry(name))
                val ins = zip.getInputStream(zipEntry)
                while (true) {
                    val len = ins.read(buf)
                    if (len == -1) {
                        break
                    }
                    out.write(buf, 0, len)
                }
                ins.close()
                out.closeEntry()
            }
            zip.close()
        }
        out.close()
        // With an empty reportMap the zip is not uploaded, so it is deleted here.
        if (doc.reportMap.isEmpty()) {
            doc.reportFile.delete()
        }
        ("ReportManager~ fetchEvents, ziped ${doc.countsBuffer.count} record(${doc.reportFile.length()} bytes), use " +
            "${SystemClock.uptimeMillis() - t}ms").also {
            if (ParcelDecoder.isLogEnabled()) {
                ParcelDecoder.debug("report", null, it, null)
            }
        }

        // With nothing to upload, the size check runs again and totals are reloaded from the
        // table, replacing in-memory counts that no longer match the rows.
        if (doc.reportMap.isEmpty()) {
            initReport()
        }
        return doc
    }

    /**
     * Runs on dbLoop at module init and after an empty fetch. When report_db is over 100 MiB it
     * either trims the file in place through a raw SQLite connection, or deletes it together with
     * all attachments. Then it removes empty attachment files and posts the table totals to
     * updateStates.
     */
    internal fun initReport() {
        // report_db 文件很大，尝试 trim 下。
        if (dbFile.length() > MAX_DB_FILE_SIZE) {
            val am = AppGlobals.appContext.getSystemService("activity") as ActivityManager
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            "totalMem: ${AppUtils.formatSize(mi.totalMem)}, availMem: ${AppUtils.formatSize(mi.availMem)}, threshold: ${AppUtils.formatSize(mi.threshold)}".also {
                if (ParcelDecoder.isLogEnabled()) {
                    ParcelDecoder.verbose(TAG, null, it, null)
                }
            }

            // Free bytes on the filesystem holding the database; this and the database size are
            // sent in MiB.
            val leftSize = AppUtils.getAvailableSpace(dbFile.path)
            ParcelDecoder.getReportService().sendEvent(
                "sys_warn_server_report_db_too_big", false,
                mapOf("dbSize_100mb" to "${dbFile.length() / 1024 / 1024}", "leftSize_100mb" to "${leftSize / 1024 / 1024}")
            )

            // Trimming in place needs at least 100 MiB of free disk, more than 500 MiB of
            // available memory and no marker left behind. The marker is created first and deleted
            // only after VACUUM, so if the process dies mid-trim the next start takes the delete
            // branch instead.
            if (leftSize >= 100 * 1024 * 1024 && mi.availMem > 500 * 1024 * 1024 && !dbTrimFile.exists()) {
                // 确保不会执行两次
                dbTrimFile.createNewFile()
                val trimmer = NetDeviceHelper(28)
                val database = SQLiteDatabase.openDatabase(dbFile.path, null, 0)
                database.enableWriteAheadLogging()
                // 版本 2 以上的库才需要删除附件
                val trimFiles = database.version >= 2
                if (ParcelDecoder.isLogEnabled()) {
                    ParcelDecoder.verbose("ReportDbTrimer", null, "start trimWithDb", null)
                }
                val trimInfos = ArrayList<OverallState>()
                val keyCursor = database.rawQuery("select distinct `key` from event;", null)
                val keys = HashSet<String>()
                while (keyCursor.moveToNext()) {
                    val key = keyCursor.getString(0) ?: continue
                    keys.add(key)
                }
                keyCursor.close()
                for (key in keys) {
                    val countCursor = database.rawQuery("select count(*) from event where `key`=?", arrayOf(key))
                    val count = if (countCursor.moveToNext()) countCursor.getInt(0) else 0
                    countCursor.close()
                    // A key under 8000 rows keeps id -1 and is not trimmed below.
                    if (count < 8000) {
                        trimInfos.add(OverallState(key, count, -1L))
                        continue
                    }
                    // Offset 8000 in newest-first order lands on the newest row beyond the 8000
                    // kept. For example, 10,000 rows with ids 1 to 10,000 give id 2,000, so ids 1
                    // to 2,000 are the excess.
                    val idCursor = database.rawQuery(
                        "select id from event where `key`=? order by id desc limit 1 offset ?;",
                        arrayOf(key, 8000.toString())
                    )
                    val lastId = if (idCursor.moveToNext()) idCursor.getLong(0) else 0L
                    idCursor.close()
                    trimInfos.add(OverallState(key, count, lastId))
                }
                val lockMode = NetDeviceHelper.readPragmaValue(trimmer, database, "locking_mode = NORMAL")
                val cacheSize = NetDeviceHelper.readPragmaValue(trimmer, database, "cache_size")
                val pageSize = NetDeviceHelper.readPragmaValue(trimmer, database, "page_size")
                val secureDelete = NetDeviceHelper.readPragmaValue(trimmer, database, "secure_delete")
                ("trimWithDb lock mode: $lockMode, cacheSize: $cacheSize, pageSize:$pageSize, secureDelete:$secureDelete" +
                    ", overall states: $trimInfos").also {
                    if (ParcelDecoder.isLogEnabled()) {
                        ParcelDecoder.verbose("ReportDbTrimer", null, it, null)
                    }
                }
                // Only keys with at least 8000 rows are trimmed, and excess is the number of rows
                // beyond the newest 8000.
                for (trimInfo in trimInfos) {
                    if (trimInfo.count >= 8000) {
                        val excess = trimInfo.count - 8000
                        val key = trimInfo.key
                        if (trimFiles) {
                            "trimWithDb~ start query $key files...".also {
                                if (ParcelDecoder.isLogEnabled()) {
                                    ParcelDecoder.log("ReportDbTrimer", it)
                                }
                            }
                            // Deletes the attachment files of the excess rows, those with ids up
                            // to the found id, before their rows are deleted.
                            val fileCursor = database.rawQuery(
                                "select filePath from event where `key`=? and filePath is not null and id <= ?",
                                arrayOf(key, trimInfo.id.toString())
                            )
                            val paths = ArrayList<String>()
                            while (fileCursor.moveToNext()) {
                                val path = fileCursor.getString(0)
                                if (path != null) {
                                    paths.add(path)
                                }
                            }
                            fileCursor.close()
                            if (paths.isEmpty()) {
                                "trimWithDb~ $key no file need trim".also {
                                    if (ParcelDecoder.isLogEnabled()) {
                                        ParcelDecoder.log("ReportDbTrimer", it)
                                    }
                                }
                            } else {
                                "trimWithDb~ start delete $key ${paths.size} files...".also {
                                    if (ParcelDecoder.isLogEnabled()) {
                                        ParcelDecoder.log("ReportDbTrimer", it)
                                    }
                                }
                            }
                            for (path in paths) {
                                if (!File(path).delete()) {
                                    "trimWithDb~ Can't delete $path".also {
                                        if (ParcelDecoder.isLogEnabled()) {
                                            ParcelDecoder.verbose("ReportDbTrimer", null, it, null)
                                        }
                                    }
                                    continue
                                }
                                "trimWithDb~ Delete $path".also {
                                    if (ParcelDecoder.isLogEnabled()) {
                                        ParcelDecoder.info("ReportDbTrimer", it)
                                    }
                                }
                            }
                        }
                        // 每批删除的条数跟 /data 剩余空间相关
                        var deleted = 0
                        while (true) {
                            // Batch size is 1000 rows per MiB free on /data, capped by the rows
                            // still to delete. For example, 3 MiB free and 2,000 excess rows give
                            // one batch of 2,000. With less than 1 MiB free the count is 0 and the
                            // loop stops.
                            val count = Math.min(
                                (1000 * (AppUtils.getAvailableSpace("/data") / 1024 / 1024)).toInt(),
                                excess - deleted
                            )
                            if (count <= 0 || deleted > excess) {
                                break
                            }
                            "trimWithDb~ start delete $key $count records...".also {
                                if (ParcelDecoder.isLogEnabled()) {
                                    ParcelDecoder.log("ReportDbTrimer", it)
                                }
                            }
                            // Deletes the count rows of this key picked by the id subquery.
                            database.execSQL(
                                "delete from event where id in (select id from event where `key`=? limit ?)",
                                arrayOf<Any>(key, count)
                            )
                            deleted += count
                            "trimWithDb~ delete $key $count records.".also {
                                if (ParcelDecoder.isLogEnabled()) {
                                    ParcelDecoder.log("ReportDbTrimer", it)
                                }
                            }
                        }
                    }
                }
                // VACUUM rewrites the file, so the space freed by the deletes goes back to the
                // filesystem.
                database.execSQL("VACUUM;")
                database.close()
                dbTrimFile.delete()
            } else {
                "initReport, delete big[${AppUtils.formatSize(dbFile.length())}] db file, disk left: ${
                    AppUtils.formatSize(
                        leftSize
                    )
                }, memory left: ${AppUtils.formatSize(mi.availMem)}".also {
                    if (ParcelDecoder.isLogEnabled()) {
                        ParcelDecoder.verbose(TAG, null, it, null)
                    }
                }
                // Room lets its connection go first and opens a new file on its next query.
                mDb.close()
                // deleteDatabase also removes the journal and WAL side files of report_db.
                SQLiteDatabase.deleteDatabase(dbFile)
                dbTrimFile.delete()
                // The attachments belonged to the deleted rows, so all of them go, and numbering
                // restarts at 0 so the next file is 1.zip.
                fileDir.listFiles()?.forEach {
                    it.delete()
                }
                kv.put(KEY_REPORT_FILE_INDEX, 0.toString())
            }
        }

        // 删除空文件。
        fileDir.listFiles()?.forEach {
            // Zero-length files in fileDir are removed on every initReport run.
            if (it.length() == 0L) {
                it.delete()
            }
        }

        // Room opens the database again here if it was just deleted, and an empty table yields an
        // empty list.
        val states = mDb.eventDao().getStateInfos()

        // 从db重新加载所有数据
        mainLoop.post(PairArgTask(this::updateStates, states, false))
    }

    /**
     * Replaces in-memory totals with the given database totals. Keys missing from the list drop to
     * zero but keep their policy and last report time, so their interval carries on until new
     * events arrive.
     */
    internal fun updateStates(states: List<InnerState>, write: Boolean) {
        "ReportManager~ updateStates: $states".also {
            if (ParcelDecoder.isLogEnabled()) {
                ParcelDecoder.verbose("report", null, it, null)
            }
        }
        val allStates = HashMap<String, InnerState>().also {
            for (state in states) {
                val key = state.key ?: continue
                it[key] = state
            }
        }

        val now = SystemClock.uptimeMillis()
        // db中已不存在的key，计数清零
        val removeKeys = HashSet(this.policyStates.keys)
        for (state in states) {
            val key = state.key ?: continue

            removeKeys.remove(key)
            // A key found only in the database gets a state with the query's empty pkg and the
            // default policy.
            val prepState = policyStates[key]
                ?: (state.pkg ?: "").let { pkg ->
                    ReportState(key, pkg).also {
                        policyStates[key] = it
                    }
                }
            prepState.dbCount = state.count
            prepState.dbSize = state.size
            if (write && lastReportInfo?.reportMap?.containsKey(key) == true) {
                prepState.lastReportTime = now
            }
        }

        // Zeroed keys stay in policyStates, so the report command still lists them.
        for (key in removeKeys) {
            val state = policyStates[key] ?: continue
            state.dbCount = 0
            state.dbSize = 0
            if (write && lastReportInfo?.reportMap?.containsKey(key) == true) {
                state.lastReportTime = now
            }
        }

        // The first load marks the module inited and starts one trim pass with the loaded totals.
        if (!isInited) {
            markInited()
            // 首次加载时，trim数据
            dbLoop.post(FunctionArgTask(this::trimDb, getTrimStates()))
        }

        // Every refresh re-evaluates the schedule with the new counts.
        scheduleReport()
    }

    /**
     * Runs on dbLoop on snapshots from getTrimStates, so decrementing their counts leaves
     * policyStates untouched. Three passes delete the oldest rows: per key down to 8,000 rows, per
     * key down to about 40 MiB, then across all keys while report_db is over 100 MiB. It returns
     * true when anything was deleted, after posting fresh totals to updateStates.
     */
    internal fun trimDb(states: List<ReportState>): Boolean {
        // 尝试删除最早的events
        val t = SystemClock.elapsedRealtime()
        var trimmed = false
        val eventDao = mDb.eventDao()
        for (preport in states) {
            if (preport.dbCount >= MAX_COUNT_ONE_RECORD) {
                // delete check count
                do {
                    // Deletes in batches of at most 500: 10,300 rows go as 500, 500, 500, 500 and
                    // 300, leaving 8,000.
                    val deleteCount = Math.min(preport.dbCount - floor(MAX_COUNT_ONE_RECORD * TRIM_RATIO).toInt(), 500)
                    if (deleteCount <= 0) break
                    val eventStates = eventDao.getEventStates(preport.key, deleteCount)
                    val ids = LongArray(eventStates.size)
                    var size = 0L
                    var i = 0
                    eventStates.forEach {
                        // The attachment file is deleted before its row; a failed file delete is
                        // logged and the row is removed anyway.
                        if (it.filePath != null) {
                            if (!File(it.filePath!!).delete()) {
                                "trimDb~ Can't delete ${it.filePath}".also {
                                    if (ParcelDecoder.isLogEnabled()) {
                                        ParcelDecoder.verbose(TAG, null, it, null)
                                    }
                                }
                            } else {
                                "trimDb~ Delete ${it.filePath}".also {
                                    if (ParcelDecoder.isLogEnabled()) {
                                        ParcelDecoder.info(TAG, it)
                                    }
                                }
                            }
                        }
                        size = size + it.eventSize + it.fileSize.toLong()
                        ids[i++] = it.id
                    }
                    preport.dbSize -= size
                    preport.dbCount -= eventStates.size
                    eventDao.deleteEvents(ids)
                    "trimDb[count]~ delete ${preport.key} ${eventStates.size} records, $size db size.".also {
                        if (ParcelDecoder.isLogEnabled()) {
                            ParcelDecoder.log(TAG, it)
                        }
                    }
                    trimmed = true
                    // A batch shorter than requested means the key has no more rows.
                    if (eventStates.isEmpty() || eventStates.size < deleteCount) {
                        break
                    }
                } while (true)
            }
        }

        for (preport in states) {
            if (preport.dbSize >= MAX_SIZE_ONE_RECORD) {
                do {
                    // Stops once the key is under 40 MiB (41,943,040 bytes).
                    if (preport.dbSize < (MAX_SIZE_ONE_RECORD * TRIM_RATIO).toLong()) {
                        break
                    }
                    val eventStates = eventDao.getEventStates(preport.key, 500)
                    val ids = LongArray(eventStates.size)
                    var size = 0L
                    var ids_i = 0
                    for (event in eventStates) {
                        if (event.filePath != null) {
                            if (!File(event.filePath!!).delete()) {
                                "trimDb~ Can't delete ${event.filePath}".also {
                                    if (ParcelDecoder.isLogEnabled()) {
                                        ParcelDecoder.verbose(TAG, null, it, null)
                                    }
                                }
                            } else {
                                "trimDb~ Delete ${event.filePath}".also {
                                    if (ParcelDecoder.isLogEnabled()) {
                                        ParcelDecoder.info(TAG, it)
                                    }
                                }
                            }
                        }
                        size += event.eventSize + event.fileSize
                        ids[ids_i++] = event.id
                        // Stops inside the batch at the first row that brings the key to 40 MiB or
                        // less, so only that prefix of the batch is deleted.
                        if (preport.dbSize - size <= (MAX_SIZE_ONE_RECORD * TRIM_RATIO).toLong()) {
                            break
                        }
                    }
                    preport.dbSize -= size
                    preport.dbCount -= ids_i
                    // Only the filled part of ids is passed when the batch stopped early.
                    if (ids_i < ids.size) {
                        eventDao.deleteEvents(ids.copyOf(ids_i))
                    } else {
                        eventDao.deleteEvents(ids)
                    }
                    "trimDb[size]~ delete ${preport.key} $ids_i records, $size db size.".also {
                        if (ParcelDecoder.isLogEnabled()) {
                            ParcelDecoder.log(TAG, it)
                        }
                    }
                    trimmed = true
                    if (preport.dbSize <= floor(MAX_COUNT_ONE_RECORD * TRIM_RATIO).toInt()) {
                        break
                    }
                    // A batch under 500 rows means the key's rows are used up.
                    if (eventStates.isEmpty() || eventStates.size < 500) {
                        break
                    }
                } while (true)
            }
        }

        // VACUUM runs before the file-size pass, so dbFile.length reflects the space freed by the
        // per-key passes.
        if (trimmed) {
            // 删除记录后 sqlite 不会归还文件空间，用 VACUUM 压缩数据库文件。
            mDb.openHelper.writableDatabase.execSQL("VACUUM;")
        }

        // 数据库文件仍超过 100M 时，按最早的记录继续删除
        if (dbFile.length() > MAX_DB_FILE_SIZE) {
            // Bytes to remove to reach 80 MiB, measured with the stored event and attachment sizes
            // of the oldest rows across all keys; a 110 MiB file gives 30 MiB.
            var compact = dbFile.length() - (MAX_DB_FILE_SIZE * TRIM_RATIO).toLong()
            do {
                if (compact <= 0L) {
                    break
                }
                val eventStates = eventDao.getEventStates2(500)
                val ids = LongArray(eventStates.size)
                var size = 0L
                var ids_i = 0
                for (event in eventStates) {
                    if (event.filePath != null) {
                        if (!File(event.filePath!!).delete()) {
                            "trimDb~ Can't delete ${event.filePath}".also {
                                if (ParcelDecoder.isLogEnabled()) {
                                    ParcelDecoder.verbose(TAG, null, it, null)
                                }
                            }
                        } else {
                            "trimDb~ Delete ${event.filePath}".also {
                                if (ParcelDecoder.isLogEnabled()) {
                                    ParcelDecoder.info(TAG, it)
                                }
                            }
                        }
                    }
                    size += event.eventSize + event.fileSize
                    ids[ids_i++] = event.id
                    // Stops at the row whose size covers the remaining amount.
                    if (compact - size < 0) {
                        break
                    }
                }
                compact -= size
                if (ids_i < ids.size) {
                    eventDao.deleteEvents(ids.copyOf(ids_i))
                } else {
                    eventDao.deleteEvents(ids)
                }
                "trimDb[db-size]~ delete $ids_i records, $size db size.".also {
                    if (ParcelDecoder.isLogEnabled()) {
                        ParcelDecoder.log(TAG, it)
                    }
                }
                trimmed = true
                if (compact <= 0) {
                    break
                }
                if (eventStates.isEmpty() || eventStates.size < 500) {
                    break
                }
            } while (true)
        }

        // Totals are read fresh from the table because the file-size pass does not adjust the
        // snapshots.
        if (trimmed) {
            val newStates = mDb.eventDao().getStateInfos()
            mainLoop.post(PairArgTask(this::updateStates, newStates, false))
            "finish trimDb, use ${SystemClock.elapsedRealtime() - t} ms".also {
                if (ParcelDecoder.isLogEnabled()) {
                    ParcelDecoder.log(TAG, it)
                }
            }
            return true
        }
        "finish trimDb, use ${SystemClock.elapsedRealtime() - t} ms".also {
            if (ParcelDecoder.isLogEnabled()) {
                ParcelDecoder.log(TAG, it)
            }
        }
        return false
    }

    /**
     * Registers a report shell command that prints the next check time, then each key's totals,
     * policy, last report time and last JSON, then the latest fetch with its per-key JSON and
     * error.
     */
    override fun start() {
        FileUploadUtils.getInstance().addCommand(object : BaseCommand("report", "Show report states", "report (no args)") {
            override fun handleCmd(context: LogSender, params: ArgParser) {
                context.send(StringBuilder().also { sb ->
                    sb.append("-------- report state")
                    val now = SystemClock.uptimeMillis()
                    if (reportTime != Long.MAX_VALUE) {
                        sb.append(",next ")
                        sb.append(timeToString(reportTime, now))
                    }
                    sb.append(" -------\n")
                    policyStates.values.forEach {
                        sb.append(it.key).append('(').append(it.pkg).append(")")
                            .append(" -> ")
                            .append(it.dbCount).append("/").append(AppUtils.formatSize(it.dbSize)).append(", ")
                            .append("policy: ").append(ReportState.policyToStr(it.policy)).append(", ")
                            .append("lastReport: ").append(timeToString(it.lastReportTime, now)).append("\n")
                            .append(it.lastReport).append('\n')
                    }
                    sb.append("\n-------- last report info -------\n")
                    val info = lastReportInfo
                    if (info == null) {
                        sb.append("no report info...\n")
                    } else {
                        // lastTime is set in this class only by didReport on failure and by
                        // didFinishReport, so -1 is shown as a report still in progress.
                        if (info.lastTime != -1L) {
                            sb.append("last report at: ")
                                .append(timeToString(info.lastTime, now))
                                .append(", ")
                        } else {
                            sb.append("current reporting, ")
                        }
                        sb.append(info.countsBuffer.count).append(" records, ")
                            .append("content: ").append(AppUtils.formatSize(info.bytesWritten)).append(", ")
                            .append("zip: ").append(AppUtils.formatSize(info.reportFile.length())).append(", ")
                            .append("detail:")
                            .append("\n")
                        info.reportMap.forEach { (key, value) ->
                            sb.append('[').append(key).append(']').append("\n")
                            sb.append(value).append("\n")
                        }
                        if (info.error != null) {
                            sb.append("---- last error ----\n")
                            sb.append(info.error).append('\n')
                        }
                    }
                }.toString())
            }
        })

        initAfter(screenManager)
    }

    override fun init() {
        // The first load runs on dbLoop, and the first updateStates it posts marks the module
        // inited.
        dbLoop.post(FunctionTask(this::initReport))
    }

    /**
     * Synchronized so that concurrent zipFiles calls never get the same name within one process.
     */
    @Synchronized
    private fun nextTmpName(): String {
        return "tmp_${fileTmpIndex++}.zip"
    }

    /**
     * Returns the set of entry names in the zip; use closes the ZipFile, and a file that is not a
     * zip throws.
     */
    @Throws(IOException::class)
    fun parseZipInfoJson(file: File): Set<String> {
        val zip = ZipFile(file)
        val names = HashSet<String>()
        zip.use {
            val entries = it.entries()
            while (entries.hasMoreElements()) {
                names.add(entries.nextElement().name)
            }
        }
        return names
    }

    /**
     * Packs the given streams into a new tmp_N.zip in fileDir, one entry per non-empty name, and
     * returns it. It returns null for an empty map, a directory that cannot be created, an empty
     * result or any error, deleting the partial file. The input streams are read to the end but
     * not closed here.
     */
    fun zipFiles(files: Map<String, FileInputStream>): File? {
        if (files.isEmpty()) return null
        if (!fileDir.exists() && !fileDir.mkdirs()) return null
        val f = File(fileDir, nextTmpName())
        var os: ZipOutputStream? = null
        try {
            os = ZipOutputStream(FileOutputStream(f))
            os.setLevel(Deflater.BEST_COMPRESSION)
            val buf = ByteArray(4096)
            for ((key, ins) in files) {
                if (key.isEmpty()) continue
                os.putNextEntry(ZipEntry(key))
                while (true) {
                    val len = ins.read(buf)
                    if (len == -1) break
                    os.write(buf, 0, len)
                }
                os.closeEntry()
            }
            os.close()
            // Closing writes the zip's central directory, so the length is checked only after
            // close.
            if (f.length() != 0L) {
                return f
            }
            f.delete()
        } catch (e: Throwable) {
            e.printStackTrace()
            f.delete()
        } finally {
            // Closes the zip stream when an exception skipped the close above.
            ParcelDecoder.closeQuietly(os)
        }
        return null
    }

    // files 先压缩成一个 zip，入库时再 rename 到 event_files 目录
    @Throws(FileNotFoundException::class)
    fun reportEvent2(pkg: String, key: String, event: String, files: Map<String, File>? = null, policy: Int = POLICY_60_SECOND) {
        // Opens every file, zips them into one temporary file and always closes the inputs
        // afterwards. A file that cannot be opened throws FileNotFoundException before anything is
        // saved, and a null zip result stores the event without an attachment.
        val file = if (files.isNullOrEmpty()) null else {
            val streams = HashMap<String, FileInputStream>()
            try {
                for ((name, value) in files) {
                    streams[name] = FileInputStream(value)
                }
                zipFiles(streams)
            } finally {
                streams.values.forEach { try { it.close() } catch (e: IOException) { } }
            }
        }
        // Unlike reportEvent, the default policy here is POLICY_60_SECOND.
        reportEvent(pkg, key, event, file, policy)
    }

    /**
     * Callable from any thread: it checks the JSON, handles two special keys, then posts the save
     * to dbLoop.
     */
    fun reportEvent(pkg: String, key: String, event: String, file: File? = null, policy: Int = POLICY_NOT_CHANGE) {
        val json = event.checkJson()
        if (json == null) {
            if (Log.isLoggable("report", Log.WARN)) {
                Log.w("report",
                    "ReportManager~ reportEvent, pkg:$pkg, key:$key, event:$event, ignored by wrong event json.")
            }
            return
        }

        // A play-info event also asks the recorder, when one exists, to start for the id
        // <cs_type>_<section_id>; cs_type a and section_id 12 give a_12, and a missing field
        // becomes an empty string.
        if (key == "ds_play_info") {
            val csId = "${json.optString("cs_type")}_${json.optString("section_id")}"
            val recorder = Recorders.recorder
            if (recorder != null) {
                AppGlobals.mainScope.post(FunctionArgTask(recorder::maybeStartRecord, csId))
            }
        } else if (key == "media_player_hang") {
            // media_player_hang events are dropped without being stored.
            return
        }

        if (Log.isLoggable("report", Log.DEBUG)) {
            Log.v("report", "ReportManager~ reportEvent, pkg:$pkg, key:$key, event:$event, file:${file?.let { "${it.name}[${AppUtils.formatSize(it.length())}]" }}")
        }

        // POLICY_30_SECOND 按 60 秒间隔处理
        dbLoop.post(FunctionArgs5Task(this::dbSaveEvent,
            pkg, key, event, file,
            if (policy == POLICY_30_SECOND) POLICY_60_SECOND else policy))
    }

    /**
     * LazyThreadSafetyMode.NONE adds no locking; every use of mDb in this class is inside work
     * posted to dbLoop. Room stores the file under the name report_db, matching dbFile.
     */
    private val mDb: InnerDb by lazy(LazyThreadSafetyMode.NONE) {
        val builder = Room.databaseBuilder(AppGlobals.appContext, InnerDb::class.java, "report_db")
        builder.addMigrations(MIGRATION_1_2, MIGRATION_2_3)
        // Room runs its own query and transaction work on DbExecutor.
        builder.setQueryExecutor(DbExecutor.INSTANCE)
        builder.setTransactionExecutor(DbExecutor.INSTANCE)
        builder.build()
    }

}
