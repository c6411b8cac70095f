/*
 * Periodically samples the screen framebuffer on the shared worker loop and reports whether the
 * picture is nearly a single color. init starts checking only on one device model. startChecking
 * posts one delayed FunctionTask, and its callback didCheckError clears checkTask and posts the
 * next one, so at most one check is pending at a time. Each check copies the framebuffer to a
 * temporary file and hands it to isMonochrome, which counts per-channel histograms in the reused
 * PictureUtils buffers.
 */
package monitor

import android.graphics.BitmapFactory
import android.os.Build
import app.runtime.AppGlobals
import app.runtime.BaseModule
import app.job.FunctionTask
import app.job.MessageLoop
import app.job.ResultTask
import java.io.File
import java.nio.ByteBuffer
import java.util.Arrays

class MonochromeScreenChecker : BaseModule() {
    private var checkTask: ResultTask? = null
    private val scheduler: MessageLoop

    init {
        AppGlobals.ensureInit()
        scheduler = AppGlobals.workerLoop()
    }

    private val histogram = PictureUtils()
    private var retryCount: Int = 0
    private var mode: String = "normal"

    override fun init() {
        if (Build.MODEL == "SHOWTOP_x86") {
            startChecking()
        }
    }

    private fun startChecking() {
        // This guard keeps a second task from being posted while one is still waiting.
        if (checkTask != null) {
            return
        }

        val asyncTask = FunctionTask(::checkError).withCallback(::didCheckError)

        // mode is only ever normal within this class, so each check runs 60 s after the previous
        // one finished.
        val period = when (mode) {
            "normal" -> 60 * 1000L
            "detect-black" -> 10 * 1000L
            else -> 10 * 60 * 1000L
        }
        scheduler.postDelayed(asyncTask, period)
        checkTask = asyncTask
    }

    private fun didCheckError(error: Boolean?, cause: Throwable?) {
        checkTask = null
        if (error != true) {
            retryCount = 0
            startChecking()
            return
        }
        // retryCount counts consecutive monochrome results and wraps back to 0 on the third.
        if (++retryCount >= 3) {
            retryCount = 0
        }
        startChecking()
    }

    private fun checkError(): Boolean {
        var copy: File? = null
        try {
            // Any failure, including a missing or unreadable device file, lands in the catch block
            // and yields false.
            copy = File.createTempFile("fb", null)
            File("/dev/graphics/fb0").copyTo(copy, overwrite = true)
            return isMonochrome(copy)
        } catch (e: Throwable) {
            // A failed check counts as no error
            copy?.delete()
        }
        return false
    }

    // True when the three most frequent values of each channel cover at least 99% of the pixels.
    // The file is deleted afterwards.
    fun isMonochrome(file: File): Boolean {
        val bitmap = BitmapFactory.decodeFile(file.path)
        if (bitmap == null) {
            file.delete()
            return false
        }

        // Assumes 4 bytes per pixel; below, the first three bytes of each pixel are counted as
        // red, green and blue.
        val originData = ByteArray(bitmap.width * bitmap.height * 4)
        val buff = ByteBuffer.wrap(originData)
        bitmap.copyPixelsToBuffer(buff)
        return histogram.run {
            // The histogram arrays live on a shared object and are reused, so they are zeroed
            // before each count.
            Arrays.fill(redHist, 0)
            Arrays.fill(greenHist, 0)
            Arrays.fill(blueHist, 0)
            val pixel = originData.size / 4
            for (i in 0 until pixel) {
                redHist[originData[i * 4 + 0].toInt().and(0xff)] += 1
                greenHist[originData[i * 4 + 1].toInt().and(0xff)] += 1
                blueHist[originData[i * 4 + 2].toInt().and(0xff)] += 1
            }

            val redPos = IntArray(3)
            val redVal = IntArray(3)
            val greenPos = IntArray(3)
            val greenVal = IntArray(3)
            val bluePos = IntArray(3)
            val blueVal = IntArray(3)

            for (i in 0 until 256) {
                // Keeps the three largest counts in descending order: a count that beats the third
                // finds the first slot it beats, shifts the lower slots down by one and takes that
                // slot. For example, [50,30,10] with 40 becomes [50,40,30].
                if (redHist[i] > redVal[2]) {
                    for (j in 0..2) {
                        if (redHist[i] > redVal[j]) {
                            System.arraycopy(redPos, j, redPos, j + 1, 2 - j)
                            System.arraycopy(redVal, j, redVal, j + 1, 2 - j)
                            redPos[j] = i
                            redVal[j] = redHist[i]
                            break
                        }
                    }
                }

                if (greenHist[i] > greenVal[2]) {
                    for (j in 0..2) {
                        if (greenHist[i] > greenVal[j]) {
                            System.arraycopy(greenPos, j, greenPos, j + 1, 2 - j)
                            System.arraycopy(greenVal, j, greenVal, j + 1, 2 - j)
                            greenPos[j] = i
                            greenVal[j] = greenHist[i]
                            break
                        }
                    }
                }

                if (blueHist[i] > blueVal[2]) {
                    for (j in 0..2) {
                        if (blueHist[i] > blueVal[j]) {
                            System.arraycopy(bluePos, j, bluePos, j + 1, 2 - j)
                            System.arraycopy(blueVal, j, blueVal, j + 1, 2 - j)
                            bluePos[j] = i
                            blueVal[j] = blueHist[i]
                            break
                        }
                    }
                }
            }

            var redSum = 0
            var blueSum = 0
            var greenSum = 0
            for (i in 0..2) {
                redSum += redVal[i]
                blueSum += blueVal[i]
                greenSum += greenVal[i]
            }
            // This is the integer percent of pixels that fall in the top three values, rounded
            // down. For example, 1000 pixels with counts of 900, 60 and 35 give 99, which passes.
            redSum = redSum * 100 / pixel
            blueSum = blueSum * 100 / pixel
            greenSum = greenSum * 100 / pixel
            file.delete()
            redSum >= 99 && blueSum >= 99 && greenSum >= 99
        }
    }

    companion object {
        /**
         * The instance is created lazily on first access to shared.
         */
        private val lazyCache = lazy { MonochromeScreenChecker() }
        val shared
            get() = lazyCache.value
    }
}
