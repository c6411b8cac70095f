/*
 * Samples disk space and inode counts every five minutes and hands the list to the screen edit
 * scheduler when it has changed. init loads the last saved list on the database scope, and
 * didGotDiskInfo then seeds lastDisks on the API scope and schedules the first check. Each
 * scheduled task pairs checkDisk with didCheckDisk as its result handler, and every path through
 * didCheckDisk schedules the next one. checkDisk briefly starts the player service to learn how
 * much of each partition its cache occupies. A check reports when a disk is new or its free space
 * moved by more than 100 MiB, and the first check without such a change also reports once.
 */
package monitor

import android.os.Environment
import android.system.Os
import app.binding.ParcelDecoder
import app.http.CallbackAdapter
import app.job.CancellableTask
import app.job.FunctionTask
import app.parcel.ParcelHolder
import app.runtime.AppGlobals
import app.runtime.BaseModule
import app.screen3.ScreenEditScheduler
import app.screen3.ScreenManager
import kotlinx.serialization.builtins.ListSerializer
import com.dorsazo.data.DiskInfo
import java.io.File
import kotlin.math.abs
import player.client.PlayerServiceManager
import sorting.ActionBuilder

/**
 * 检测磁盘变化并上报
 */
class DiskMonitor : BaseModule() {
    /**
     * Persists the last reported list under "disk_last_disk_info"; it is read back in init and
     * rewritten on every reported change.
     */
    private val store = ActionBuilder.createStore()

    // 缓存磁盘信息
    private var lastDisks: Map<String?, DiskInfo> = emptyMap()

    /**
     * All scheduled checks and their handlers run here, so lastDisks and firstReport are only
     * touched from this scope; collectDisks instead runs checkDisk on the caller's thread.
     */
    private val scheduler = AppGlobals.getApiScope()

    /** The loop the disk checks are posted on. */
    val loop get() = scheduler

    private val screenManager = ScreenManager.instance

    /**
     * Cleared only by the unchanged-report branch, so it stays true if the first check already
     * counted as a change.
     */
    private var firstReport = true

    /**
     * Holds the most recently scheduled check; each reschedule replaces it.
     */
    var checkTask: CancellableTask? = null

    override fun init() {
        //加载上次的磁盘信息
        AppGlobals.getDbScope().post(FunctionTask {
            // Runs on the database scope; the result, possibly null, is then handed to the API
            // scope with a null error.
            val disks = store.read("disk_last_disk_info", ListSerializer(DiskInfo.serializer()))
            scheduler.post(FunctionTask { didGotDiskInfo(disks, null) })
        })
    }

    /**
     * Blocks for up to 5 s and returns the data partition first, then at most one external entry.
     */
    fun checkDisk(): List<DiskInfo> {
        val disks = arrayListOf<DiskInfo>()

        // 获取播放器服务，首次使用时创建
        var service = PlayerServiceManager.instance
        if (service == null) {
            // Rechecks inside the lock, so callers that go through this lock create only one
            // manager.
            synchronized(PlayerServiceManager::class.java) {
                if (PlayerServiceManager.instance == null) {
                    val created = PlayerServiceManager(
                        "com.dorsazo.player", "com.dorsazo.player.server.PlayerServiceNew",
                        "PlayerClient"
                    )
                    created.retryCount = -1
                    PlayerServiceManager.instance = created
                }
            }
            service = PlayerServiceManager.instance
        }
        val player = service!!
        player.shouldConnect = true
        val loop = AppGlobals.getWorkLoop()
        // start and stop are posted to the work loop while this thread waits on readyGate in
        // between.
        loop.post(FunctionTask { player.start() })
        // 最多等待5秒连接就绪
        player.readyGate.block(5000L)
        // A null result skips the loop below, leaving every sum at zero, so only the data
        // partition and possibly the external storage directory are reported.
        val usage = player.getCacheUsage()
        loop.post(FunctionTask { player.stop() })

        // 母盘的用户数据分区上播放器缓存占用的空间
        var dataCacheUsed = 0L

        // 扩展信息，sdcard检测
        var sdcardPath = ""
        var sdcardUsed = 0L
        var availSize = 0L
        var totalSize = 0L
        usage?.forEach {
            val partition = it as ParcelHolder
            // Only "all" scope entries count: kind 0 with positive usage adds to the data cache,
            // and any kind above 0 is treated as an sdcard whose free and total space are summed.
            if (partition.scope == "all") {
                if (partition.kind == 0 && partition.usedBytes > 0) {
                    // 内置flash
                    dataCacheUsed += partition.usedBytes
                } else if (partition.kind > 0 ){
                    // sdcard
                    if (partition.usedBytes > 0) {
                        sdcardUsed += partition.usedBytes
                    }
                    sdcardPath = partition.storagePath
                    val sdcard = File(sdcardPath)
                    availSize += sdcard.freeSpace
                    totalSize += sdcard.totalSpace
                }
            }
        }

        //内置的FLASH闪存磁盘
        val dataRoot = Environment.getDataDirectory()
        val stats = getInodeStats(dataRoot.path)
        // Player cache on the data partition is counted as free space, e.g. 3 GB free plus 1 GB of
        // cache reports 4 GB left.
        val info = DiskInfo(dataRoot.path, dataRoot.totalSpace, dataRoot.freeSpace + dataCacheUsed, stats[0], stats[1])
        disks.add(info)

        // Both sums are zero only when no sdcard entry reported usage or free space.
        if (sdcardUsed <= 0 && availSize <= 0) {
            // 所有母盘中，可用外置sdcard大小为0，为拔出卡的状态
            // 没有外置卡，才上报扩展分区
            val sdroot = Environment.getExternalStorageDirectory()
            // Equal free and total space to the data root is taken to mean the same partition,
            // which is then not reported twice.
            if (sdroot.freeSpace != dataRoot.freeSpace || sdroot.totalSpace != dataRoot.totalSpace) {
                // 避免sdcard分区和data分区重复上报
                val sdStats = getInodeStats(sdroot.absolutePath)
                disks.add(DiskInfo(sdroot.path, sdroot.totalSpace, sdroot.freeSpace, sdStats[0], sdStats[1]))
            }
        } else {
            // SDCard数据分区
            val sdcard = File(sdcardPath)
            if (sdcard.freeSpace != dataRoot.freeSpace || sdcard.totalSpace != dataRoot.totalSpace) {
                // 避免sdcard分区和data分区重复上报
                val sdStats = getInodeStats(sdcardPath)
                // Left space for the sdcard is its summed free space plus the player cache on it.
                disks.add(DiskInfo(sdcardPath, totalSize, availSize + sdcardUsed, sdStats[0], sdStats[1]))
            }
        }

        return disks
    }

    /**
     * On error, lastDisks and the reported list stay as they are and a retry is scheduled in 5
     * minutes.
     */
    fun didCheckDisk(disks: List<DiskInfo>?, th: Throwable?) {
        if (th != null) {
            if (ParcelDecoder.isLogEnabled()) {
                ParcelDecoder.logVerbose("monitor", th, "DiskMonitor~ didCheckDisk error", null)
            }
            val retry = FunctionTask(this::checkDisk).wrap(this::didCheckDisk)
            scheduler.postDelayed(retry, 300000L)
            checkTask = retry
            return
        }
        var changed = false

        // 新增磁盘或剩余空间变化超过100M才需要上报
        disks!!.forEach {
            val old = lastDisks[it.path]
            // Example: old left 2,000,000,000 and new 1,950,000,000 differ by 50,000,000, below
            // 104,857,600, so that disk alone is no change.
            if (old == null || abs(old.leftSize - it.leftSize) > (100 * 1024 * 1024)) {
                changed = true
            }
        }

        if (changed) {
            // Rebuilding the whole map drops disks that are no longer present from the comparison
            // baseline.
            val lastDiskInfo = hashMapOf<String?, DiskInfo>()
            disks.forEach {
                lastDiskInfo[it.path] = it
            }
            lastDisks = lastDiskInfo

            // 储存到本地
            store.put(
                "disk_last_disk_info", store.codecFor(ListSerializer(DiskInfo.serializer())),
                disks
            )

            // 更新待上报的磁盘信息
            val editScheduler = ScreenEditScheduler.threadPool.value
            val diskInfos = editScheduler.diskInfos
            // Compared with List equality, so the scheduler is only marked dirty and notified when
            // the content differs.
            if (diskInfos != disks) {
                diskInfos.clear()
                diskInfos.addAll(disks)
                editScheduler.dirty = true
                editScheduler.notifyChanged()
            }

            val msg = "DiskMonitor~ disk changed: $disks"
            if (ParcelDecoder.isLogEnabled()) {
                ParcelDecoder.logWarning("app", null, msg, null)
            }
        } else if (firstReport) {
            // Sends the startup report once even though nothing changed against the saved list.
            firstReport = false
            // 首次第一次需要上报
            val editScheduler = ScreenEditScheduler.threadPool.value
            val diskInfos = editScheduler.diskInfos
            if (diskInfos != disks) {
                diskInfos.clear()
                diskInfos.addAll(disks)
                editScheduler.dirty = true
                editScheduler.notifyChanged()
            }

            val msg = "DiskMonitor~ report for start up: $disks"
            if (ParcelDecoder.isLogEnabled()) {
                ParcelDecoder.logWarning("app", null, msg, null)
            }
        }
        //5分钟再次检测
        val task = FunctionTask(this::checkDisk).wrap(this::didCheckDisk)
        // Every non-error outcome schedules the next check in 5 minutes.
        scheduler.postDelayed(task, 300000L)
        checkTask = task
    }

    /**
     * With no saved list, lastDisks stays empty and every disk counts as new on the first check.
     */
    private fun didGotDiskInfo(disks: List<DiskInfo>?, th: Throwable?) {
        if (disks != null) {
            val lastDiskInfo = hashMapOf<String?, DiskInfo>()
            disks.forEach {
                lastDiskInfo[it.path] = it
            }
            lastDisks = lastDiskInfo
        }

        // 5分钟后检测磁盘
        val task = FunctionTask(this::checkDisk).wrap(this::didCheckDisk)
        scheduler.postDelayed(task, 300000L)
        checkTask = task
    }

    companion object {
        val instance by lazy { DiskMonitor() }

        /** Reads the disks now (blocks up to 5 s for the player's cache usage). */
        @JvmStatic
        fun collectDisks(monitor: DiskMonitor): List<DiskInfo> = monitor.checkDisk()

        /**
         * Runs once, when the companion object is first used.
         */
        init {
            // 提前获取数据目录和外部存储目录
            Environment.getDataDirectory()
            Environment.getExternalStorageDirectory()
        }

        /**
         * Returns [total inodes, free inodes] from statvfs, or [0, 0] when the call fails.
         */
        private fun getInodeStats(path: String): LongArray {
            try {
                val stats = Os.statvfs(path)
                return longArrayOf(stats.f_files, stats.f_ffree)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            return longArrayOf(0, 0)
        }
    }

}
