/*
 * Counts media server blocks reported through addRecord and keeps the latest records in a
 * MediaBlockInfo persisted in the key-value store. Once more than five blocks are counted, it
 * writes a diagnostic log and a screenshot, then posts "media-server-block" to the app callback.
 * init starts an asynchronous load, and until didInit runs, new records wait in pendingRecords and
 * are then replayed. describeState builds the text shared by the log and the shell command.
 * setSystemMonitorEnabled separately registers or removes a system_server observer with
 * MonitorManager.
 */
package monitor

import ipc.MonitorModuleProxy
import app.screen3.ScreenManager
import android.content.Context
import android.os.Build
import android.os.RemoteException
import android.os.SystemClock
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import app.binding.ParcelDecoder
import app.binding.ResultCallback
import app.core.BizManagers
import app.im.ServiceFactory
import app.job.FunctionTask
import app.lang.LazyValue
import app.media.DumpWriter
import app.media.ScreenCapture
import app.media.ScreenRecordException
import app.network2.NetworkHelper
import app.pkg2.AppUtils
import app.runtime.AppGlobals
import app.runtime.BaseModule
import app.util4.ByteUtils
import adb.MonitorManager
import adb.ServiceProxy
import ipc.IMonitorModule
import dorsazo.client.KeyValueStore
import kotlin.random.Random
import com.dorsazo.data.MediaBlockInfo
import java.io.File
import java.io.IOException
import java.util.LinkedHashMap
import java.util.Locale

class MediaBlockMonitor : BaseModule() {
  val storage: KeyValueStore = BizManagers.getKeyValueStore()
  /**
   * Replaced as a whole by copy() on each change rather than mutated, and stays EMPTY until
   * didInit installs the loaded value.
   */
  var blockInfo = MediaBlockInfo.EMPTY
  /**
   * Holds records that arrive before the stored info has loaded, capped at MAX_HISTORY_COUNT like
   * the history.
   */
  val pendingRecords = ArrayList<MediaBlockInfo.BlockRecord>()
  val logFile =  File(AppGlobals.appContext.getFilesDir(), "media-block.log")
  val screenshotFile =  File(AppGlobals.appContext.getFilesDir(), "media-block.jpg")

  fun describeState(info: MediaBlockInfo): String {
    val now = SystemClock.uptimeMillis()
    // Takes the milliseconds within the current day, so 90,061,001 ms of uptime gives 1 day and
    // 3661 s, shown as "1 days, 01:01:01.001".
    val inSeconds = (now % (24 * 3600000)) / 1000
    // Chained modulos leave only the sub-second part; for 90,061,001 this yields 1 ms.
    val millis = now % 3600000 % 60000 % 1000
    val videoLogSize = AppUtils.formatSize(logFile.length())
    val screenshotSize = AppUtils.formatSize(screenshotFile.length())
		val bootFirstToken = app.core.BizManagers.getBootFirstToken()
    return """
----block state----
Uptime: ${String.format(Locale.CHINA, "%d days, %02d:%02d:%02d.%03d", now / (24 * 3600000), inSeconds / 3600, inSeconds % 3600 / 60, inSeconds % 60, millis)}
first run since boot: ${bootFirstToken.generated}
Media block since boot: ${info.blockCount}
Last block log size: $videoLogSize
Last block shot jpg size: $screenshotSize""";
  }

  override fun init() {
    AppGlobals.getAppContext().registerReceiver(app.ipc.SystemEventReceiver(7, this), android.content.IntentFilter(android.content.Intent.ACTION_SCREEN_ON).apply { addAction(android.content.Intent.ACTION_SCREEN_OFF) })
    val serializer = MediaBlockInfo.serializer()
		// The load completes asynchronously in didInit, which is what flips isInited.
		storage.load(KEY, storage.codec(serializer), ResultCallback(::didInit, null, null, 1))
  }

  @Synchronized fun addRecord(stage: String, pkg: String, stack: String, context: LinkedHashMap<String, String>) {
    val newRecord = MediaBlockInfo.BlockRecord(System.currentTimeMillis(), pkg, stage, stack, context)
    // The count grows on every block, even when the history is full and drops a record, so
    // blockCount can exceed the history length.
    if (isInited) {
      val records = ArrayList(blockInfo.blockHistory)
      records.add(newRecord)
      // With a cap of 10, adding an 11th record drops the oldest one at index 0.
      if (records.size > MAX_HISTORY_COUNT) {
        records.removeAt(0)
      }
      blockInfo = blockInfo.copy(blockCount = blockInfo.blockCount + 1, blockHistory = records)
      storage.save(KEY, storage.codec(MediaBlockInfo.serializer()), blockInfo)
      // The threshold check runs later on the API scope, not inside this synchronized call.
      AppGlobals.getApiScope().post(FunctionTask(::rebootIfNeed))
    } else {
      pendingRecords.add(newRecord)
      if (pendingRecords.size > MAX_HISTORY_COUNT) {
        pendingRecords.removeAt(0)
      }
    }
  }

  /**
   * A failed or empty load resets and persists EMPTY, so the count starts again from zero.
   */
  private fun didInit(info: MediaBlockInfo?, e: Throwable?) {
    if (e != null || info == null) {
      blockInfo = MediaBlockInfo.EMPTY
      storage.save(KEY, storage.codec(MediaBlockInfo.serializer()), MediaBlockInfo.EMPTY)
    } else {
      blockInfo = info
    }
    // Must be called before the replay so that addRecord takes the inited branch instead of
    // appending back into the pendingRecords list being iterated.
    markInited()
    for (item in pendingRecords) {
      // The replay stamps each record with the current time rather than its original one, and each
      // replayed record also schedules rebootIfNeed.
      addRecord(item.stage, item.pkg, item.stack, LinkedHashMap(item.context))
    }
    pendingRecords.clear()
  }

  var monitoring = false
  var monitorToken = 0
  fun setSystemMonitorEnabled(enabled: Boolean) {
    // Repeated calls with the same value do nothing, so start and stop only run on a real change.
    if (monitoring == enabled) {
      return
    }
    monitoring = enabled
    if (!enabled) {
      if (ParcelDecoder.isLoggable()) {
        ParcelDecoder.w("DebugManager", null, "updateSystemMonitor stop monitor,", null)
      }
      MonitorManager.getInstance().removeSystemServer()
    } else {
      val token = System.currentTimeMillis()
      // A fresh token per start is given to the observer, letting it be told apart from observers
      // of earlier starts.
      monitorToken = Random(token).nextInt()
      val message = "updateSystemMonitor start monitor, token: ${monitorToken}"
      if (ParcelDecoder.isLoggable()) {
        ParcelDecoder.w("DebugManager", null, message, null)
      }
      val monitorManager = MonitorManager.getInstance()
      val observer = MonitorObserver(this, monitorToken)
      if (!TextUtils.isEmpty("system_server")) {
        // register the observer and ask the remote service to watch the process
        synchronized(monitorManager) {
          monitorManager.monitoredProcesses.put("system_server", observer)
          monitorManager.updateWatcher()
        }
        val service = monitorManager.service as IMonitorModule?
        if (service != null && ServiceProxy.isSupported(65)) {
          try {
            (service as MonitorModuleProxy).checkModule("system_server")
          } catch (e: RemoteException) {
          }
        }
      }
    }
  }

  @Throws(IOException::class)
  private fun rebootIfNeed() {
    // Fires from the sixth block on, and only after three minutes of uptime unless the device
    // matches isTargetDevice. No reset of blockCount appears in the shown code, so every later
    // block repeats the dump.
    if (blockInfo.blockCount > MEDIA_BLOCK_MAX_COUNT && (SystemClock.uptimeMillis() > MIN_BOOT_TIME || isTargetDevice)) {
      if (ParcelDecoder.isLoggable()) {
        ParcelDecoder.v("DebugManager", null, "collect system log for media block...", null)
      }
      val out = DumpWriter(logFile)
      val info = blockInfo
      try {
        // Errors while collecting are written into the log itself, and the outer finally closes
        // the writer either way.
        try {
          out.writeText(describeState(info))
          out.writeText("\n========= Media block history =========\n")
          for (item in info.blockHistory) {
            out.writeFormatted("time: %s\n", NetworkHelper.formatTime(item.time))
            out.writeFormatted("pkg: %s\n", item.pkg)
            out.writeFormatted("stage: %s\n", item.stage)
            val context = item.context
            if (!context.isEmpty()) {
              out.writeText("---- context -----\n")
							for ((k, v) in context) {
								out.writeText("$k => $v\n")
							}
            }
            out.writeFormatted("stacks: %s\n", item.stack)
          }
          out.dumpCommand("dumpsys media.player")
          out.dumpCommand("dumpsys media.codec")
          out.dumpCommand("dumpsys activity top")
          out.dumpCommand("dumpsys SurfaceFlinger")
          out.dumpCommand("dumpsys cpuinfo")
          out.dumpCommand("dumpsys meminfo")
          out.dumpCommand("logcat -v threadtime -d -b all")
        } catch (e: Throwable) {
          out.writeFormatted("collectLog error: %s", Log.getStackTraceString(e))
        }
      } finally {
        out.close()
      }
      val context = AppGlobals.appContext
      val metrics = DisplayMetrics()
			val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
			wm.getDefaultDisplay().getMetrics(metrics)
			// Uses the shorter screen side, so the size value is the same in portrait and
			// landscape.
			val screenSize = Math.min(metrics.widthPixels, metrics.heightPixels)
			val screenInfo = ScreenManager.instance.getScreenInfo()
      try {
				// A failed capture is ignored so that the message below is still sent.
				ScreenCapture.captureScreenshot(screenshotFile, 90, screenSize, screenInfo?.orientation ?: 1, 0)
      } catch (ignore: ScreenRecordException) {
			}
      if (ParcelDecoder.isLoggable()) {
        ParcelDecoder.v("DebugManager", null, "media max block[$MEDIA_BLOCK_MAX_COUNT] match, reboot device!", null)
      }
			val callback = BizManagers.callback
			// Nothing is sent when no callback is set.
			callback?.onMessage("media-server-block")
    }
  }

  companion object {
    @Suppress("UNCHECKED_CAST")
    val instanceLazy: Lazy<MediaBlockMonitor> = lazy(ServiceFactory(6)) as Lazy<MediaBlockMonitor>

    @JvmStatic
    val instance: MediaBlockMonitor get() = instanceLazy.value

    /** Writes the block log and screenshot and asks for the reboot once the block count is past the limit. */
    @JvmStatic
    fun dumpAndReboot(monitor: MediaBlockMonitor) = monitor.rebootIfNeed()

    val KEY = "debug_media_block_info"
    val MEDIA_BLOCK_MAX_COUNT = 5

    val MIN_BOOT_TIME = 3 * 60 * 1000 // 3min after boot

    val MAX_HISTORY_COUNT = 10
    /**
     * Refers to the same Lazy as instanceLazy, so both yield one shared monitor.
     */
    val rateLimiter = instanceLazy
		val isTargetDevice = (Build.MODEL == "dorsazo-jk3288-c" && Build.VERSION.SDK_INT == 25)
  }
}
