package app.core

import android.content.Context
import android.graphics.Point
import android.view.WindowManager
import app.func.BinaryMethodRef
import app.func.UnaryMethodRef
import app.job.FunctionArgTask
import app.job.Job
import app.media.ScreenCapture
import app.media.ScreenRecordCallback
import app.media.ScreenRecordParam
import app.runtime.AppGlobals
import app.binding.BoundFunction
import app.bridge.ImCallbackAdapter
import java.io.File

class ScreenRecordTask(
    val source: String,
    val label: String?,
    val duration: Long,
    val host: PendingInstall
) : Job("im-srj"), ScreenRecordCallback {

    var screenRecordFile: File? = null

    fun startJob() = start()

    fun succeed(reason: String) = finishWithDetails(reason, "")

    fun fail(reason: String) = finishFailed(reason)

    /** The recording's result on the main loop: uploaded, or the job fails (ImCallbackAdapter kind 22). */
    fun didGotScreenRecord(param: ScreenRecordParam?) {
        ImCallbackAdapter(1, this, ScreenRecordTask::class.java, "didGotScreenRecord", "didGotScreenRecord(Lapp/media/ScreenRecordParam;)V", 0, 22).invoke(param)
    }

    /**
     * The capture result is handed to the main scope before didGotScreenRecord runs.
     */
    override fun didGotScreenRecord2(n: ScreenRecordParam?) {
        AppGlobals.getMainScope().post(FunctionArgTask(UnaryMethodRef(1, this, ScreenRecordTask::class.java, "didGotScreenRecord", "didGotScreenRecord(Lcom/dorsazo/server/util/ScreenShotHelper\$ScreenRecordParam;)V", 0, 22), n))
    }

    override fun onStart() {
        val context = AppGlobals.getAppContext()
        val point = Point()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getRealSize(point)
        var width = point.x
        var height = point.y
        // Scale so that the shorter side is at most 270 px
        val min = Math.min(width, height)
        // Scaling keeps the aspect ratio with integer division. For example, 1920x1080 has a
        // shorter side of 1080, so it becomes 1920*270/1080 = 480 by 270.
        if (min > 270) {
            width = width * 270 / min
            height = height * 270 / min
        }
        val scope = ScreenCapture.smallPool.value
        // Every recording is written to the same path in filesDir.
        val file = File(AppGlobals.getAppContext().filesDir, "screenrecord.mp4")
        val param = ScreenRecordParam(width, height, 15, duration, 512000, 3, file)
        scope.post(BoundFunction(BinaryMethodRef(2, ScreenCapture, ScreenCapture::class.java, "screenRecord", "screenRecord(Lcom/dorsazo/server/util/ScreenShotHelper\$ScreenRecordParam;Lcom/dorsazo/server/util/ScreenShotHelper\$ScreenRecordCallback;)V", 0, 16), param, this, 1))
    }
}
