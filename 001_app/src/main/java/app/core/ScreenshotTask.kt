package app.core

import android.content.Context
import android.hardware.display.DisplayManager
import android.util.DisplayMetrics
import android.view.WindowManager
import app.job.FunctionTask
import app.job.Job
import app.media.ScreenCapture
import app.netcore.EngineBase
import app.runtime.AppGlobals
import java.io.File

/**
 * The IM "screen_snap" job: captures the main display and every other display (on the capture
 * pool), then uploads them with UploadScreenInfoTask (main as snap 1, the others numbered on);
 * the upload result comes back through CallbackDispatcher kind 1.
 */
class ScreenshotTask(val label: String) : Job(label) {

    fun startJob() = start()

    override fun onStart() {
        val scope = ScreenCapture.smallPool.value
        scope.post(FunctionTask {
            var main: Pair<Int, File>? = null
            val extras = ArrayList<Pair<Int, File>>()
            var error: Throwable? = null
            try {
                val ctx = AppGlobals.getAppContext()
                val dm = DisplayMetrics()
                @Suppress("DEPRECATION")
                (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(dm)
                // Shots are at most 720 px on their shorter side.
                val maxSize = Math.min(720, Math.min(dm.widthPixels, dm.heightPixels))
                val orientation = ServerState.getConfig().screenInfo?.orientation ?: 1
                val dir = ctx.filesDir
                main = Pair(1, ScreenCapture.captureScreenshot(File(dir, "screenshot_0.jpg"), 85, maxSize, orientation, 0))
                val displays = (ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).displays
                for (display in displays) {
                    if (display.displayId == 0) continue
                    val id = display.displayId
                    extras.add(Pair(extras.size + 2, ScreenCapture.captureScreenshot(File(dir, "screenshot_$id.jpg"), 85, maxSize, orientation, id)))
                }
            } catch (e: Throwable) {
                error = e
            }
            val shot = main
            AppGlobals.getMainScope().post(FunctionTask { onError(this, shot, extras, error) })
        })
    }

    fun succeed(reason: String) = finishWithDetails(reason, "")

    fun fail(reason: String) = finishFailed(reason)

    /** Removes the shot files once the job ended either way. */
    fun exit() {
        File(AppGlobals.getAppContext().filesDir, "screenshot_0.jpg").delete()
        AppGlobals.getAppContext().filesDir.listFiles()?.forEach {
            if (it.name.startsWith("screenshot_") && it.name.endsWith(".jpg")) it.delete()
        }
    }

    companion object {
        /**
         * The capture result on the main loop: a failed capture ends the job, else the shots are
         * uploaded (main first, extras only when there are any).
         */
        @JvmStatic
        fun onError(task: ScreenshotTask, main: Any?, extras: List<*>?, error: Throwable?) {
            if (error != null || main == null) {
                error?.printStackTrace()
                task.fail("capture-error")
                task.exit()
                return
            }
            @Suppress("UNCHECKED_CAST")
            val others = (extras as List<Pair<Int, File>>?)?.takeIf { it.isNotEmpty() }
            @Suppress("UNCHECKED_CAST")
            EngineBase.startWithDefaults(
                UploadScreenInfoTask(main as Pair<Int, File>, others),
                CallbackDispatcher(1, task), null, EngineBase.retryHandler, 2
            )
        }
    }
}
