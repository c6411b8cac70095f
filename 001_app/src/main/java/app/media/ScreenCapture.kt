package app.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import com.dorsazo.libx264.X264EncodeResult
import com.dorsazo.libx264.X264Encoder
import com.dorsazo.libx264.X264Params
import java.nio.ByteBuffer
import cmds.runProcess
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
            val cmd = if (displayId != 0) listOf("screencap", "-d", "$displayId", "-p", raw.absolutePath) else listOf("screencap", "-p", raw.absolutePath)
            runProcess(cmd)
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

    /**
     * Records the screen as [param] says (blocking) and tells [callback]: frames from the system's
     * screencap at [param]'s rate, encoded by the x264 encoder and written by a MediaMuxer.
     */
    @JvmStatic
    fun screenRecord(param: ScreenRecordParam, callback: ScreenRecordCallback) {
        param.outputFile.delete()
        val w = MovieEncoder.alignToEncoderStride(param.width)
        val h = MovieEncoder.alignToEncoderStride(param.height)
        val x264 = X264Encoder()
        var muxer: MediaMuxer? = null
        val raw = File(AppGlobals.getAppContext().cacheDir, "screenrecord_frame.png")
        try {
            val init = x264.initEncoder(X264Params().also {
                it.width = w; it.height = h; it.fps = param.fps; it.bitrate = param.bitRate
                it.keyInterval = param.fps * param.iFrameInterval
            })
            if (init.err != 0) throw ScreenRecordException("x264 init: " + X264Params.errorToString(init.err))
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h)
            format.setByteBuffer("csd-0", init.headers)
            muxer = MediaMuxer(param.outputFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val track = muxer.addTrack(format)
            muxer.start()
            val result = X264EncodeResult(w * h * 4)
            val info = MediaCodec.BufferInfo()
            val frame = ByteBuffer.allocateDirect(w * h * 4)
            val start = System.currentTimeMillis()
            val frames = Math.max(1L, param.duration * param.fps / 1000)
            for (n in 0 until frames) {
                runProcess(listOf("screencap", "-p", raw.absolutePath))
                val shot = BitmapFactory.decodeFile(raw.absolutePath) ?: throw ScreenRecordException("screencap failed")
                frame.clear()
                Bitmap.createScaledBitmap(shot, w, h, true).copyPixelsToBuffer(frame)
                frame.rewind()
                x264.encodeFrame(frame, result, 0, n * 1_000_000L / param.fps)
                if (result.err != 0 && result.err != -5) throw ScreenRecordException("x264 encode: " + X264Params.errorToString(result.err))
                if (result.err == 0) {
                    info.set(0, result.data.limit(), result.pts, if (result.isKey) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                    muxer.writeSampleData(track, result.data, info)
                }
                Thread.sleep(Math.max(0L, start + (n + 1) * 1000 / param.fps - System.currentTimeMillis()))
            }
            muxer.stop()
        } catch (e: Throwable) {
            ParcelDecoder.logWarning("ScreenShot", "screenRecord failed: $e")
            param.outputFile.delete()
        } finally {
            raw.delete()
            muxer?.release()
            x264.releaseEncoder()
        }
        callback.didGotScreenRecord2(if (param.outputFile.length() > 0) param else null)
    }
}
