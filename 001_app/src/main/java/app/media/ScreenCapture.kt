package app.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import adb.RuntimeModule
import app.binding.ParcelDecoder
import app.job.MessageLoop
import app.runtime.AppGlobals
import java.io.File
import java.io.FileOutputStream

/** A failed screenshot or recording. */
class ScreenRecordException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** A recording to make: size, frame rate, length (ms), bit rate, key-frame interval (s) and the file. */
data class ScreenRecordParam(
    val width: Int,
    val height: Int,
    val fps: Int,
    val duration: Long,
    val bitRate: Int,
    val iFrameInterval: Int,
    val outputFile: File,
)

/** Told when a recording is done: the param, or null when it failed. */
interface ScreenRecordCallback {
    fun didGotScreenRecord2(n: ScreenRecordParam?)
}

/**
 * Screenshots and screen recordings through the system's screencap and screenrecord tools (this
 * server runs as system). Screenshots come back as JPEG files scaled so the shorter side is at most
 * maxSize and turned upright for the screen's orientation.
 */
object ScreenCapture {
    /** The loop recordings run on (they block for their whole length). */
    @JvmField
    val smallPool: Lazy<MessageLoop> = lazy { MessageLoop.create("screen-capture") }

    /**
     * Captures display [displayId] into [file] (a temp file in the cache when null) as JPEG of
     * [quality]. Orientation 2 and 4 (portrait) turn the picture by 90 and 270 degrees, 3 by 180.
     */
    @JvmStatic
    @Throws(ScreenRecordException::class)
    fun captureScreenshot(file: File?, quality: Int, maxSize: Int, orientation: Int, displayId: Int): File {
        val raw = File(AppGlobals.getAppContext().cacheDir, "screencap_${System.nanoTime()}.png")
        try {
            val cmd = if (displayId != 0) "screencap -d $displayId -p ${raw.absolutePath}" else "screencap -p ${raw.absolutePath}"
            RuntimeModule.runShell(cmd)
            val src = BitmapFactory.decodeFile(raw.absolutePath)
                ?: throw ScreenRecordException("screencap failed for display $displayId")
            val minSide = Math.min(src.width, src.height)
            val scale = if (maxSize in 1 until minSide) maxSize.toFloat() / minSide else 1f
            val matrix = Matrix()
            matrix.postScale(scale, scale)
            when (orientation) {
                2 -> matrix.postRotate(90f)
                3 -> matrix.postRotate(180f)
                4 -> matrix.postRotate(270f)
            }
            val out = Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
            val target = file ?: File(AppGlobals.getAppContext().cacheDir, "screenshot_${System.currentTimeMillis()}.jpg")
            FileOutputStream(target).use { out.compress(Bitmap.CompressFormat.JPEG, quality, it) }
            if (out !== src) out.recycle()
            src.recycle()
            return target
        } catch (e: ScreenRecordException) {
            throw e
        } catch (e: Throwable) {
            throw ScreenRecordException("screenshot failed: $e", e)
        } finally {
            raw.delete()
        }
    }

    /** Records the screen as [param] says (blocking) and tells [callback]. */
    @JvmStatic
    fun screenRecord(param: ScreenRecordParam, callback: ScreenRecordCallback) {
        val seconds = Math.max(1L, Math.min(180L, (param.duration + 999) / 1000))
        param.outputFile.delete()
        try {
            RuntimeModule.runShell(
                "screenrecord --size ${param.width}x${param.height} --bit-rate ${param.bitRate} " +
                    "--time-limit $seconds ${param.outputFile.absolutePath}"
            )
        } catch (e: Throwable) {
            ParcelDecoder.logWarning("ScreenShot", "screenRecord failed: $e")
        }
        callback.didGotScreenRecord2(if (param.outputFile.length() > 0) param else null)
    }
}
