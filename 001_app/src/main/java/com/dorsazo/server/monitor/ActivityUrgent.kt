/*
 * Shows full-screen urgent content in the server process, driven by the merged screen
 * configuration. onCreate registers screenListener with the screen manager and dispatches the
 * current merged config. applyConfig then chooses an image, an urgent video or a default standby
 * video and shows it in one of two overlapping views. When urgent playback is disabled or anything
 * it needs is missing, stopUrgentUi marks the activity stopped and finishes it. A missing urgent
 * file is retried after ten seconds through recheckTask, which dispatches the merged config again.
 * The stopped and keyPressed flags decide in onStop whether StabilizeTask(3) is queued after the
 * activity leaves the foreground without being stopped on purpose.
 */
package com.dorsazo.server.monitor

import adb.ValbeRenClient
import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import app.binding.ParcelDecoder
import com.dorsazo.data.ConfigInfo
import com.dorsazo.server.R
import com.dorsazo.server.util.DorsazoVideoView
import app.core.BackgroundTask
import app.core.ConfigDispatcher
import app.core.StabilizeTask
import app.job.FunctionTask
import app.media.KeySequenceHandler
import monitor.SystemUiListener
import org.json.JSONObject
import app.runtime.AppGlobals
import app.screen3.ScreenManager
import monitor.UrgentManager
import app.runtime.ThreadChecks as ThreadGuard
import app.verify.PackageVerifier
import java.io.File
import java.util.Arrays

class ActivityUrgent : Activity() {
    /**
     * Set only by stopUrgentUi. onStop reads it to tell a deliberate finish from the activity
     * simply being hidden, so it has to be set before finish().
     */
    var stopped = false
    /**
     * Set when KeySequenceHandler consumes a key event and cleared on every resume. While it is
     * true, onStop queues no StabilizeTask.
     */
    var keyPressed = false
    // The server's own screen manager: this screen runs in the server process, where the
    // client-side ScreenClient refuses to start.
    val screenManager: ScreenManager = ScreenManager.get()
    /**
     * Registered in onCreate and removed in onDestroy. recheckVideoFile also dispatches through it
     * directly.
     */
    val screenListener: ConfigDispatcher = ConfigDispatcher(2, this)

    lateinit var mVideoView: DorsazoVideoView
    lateinit var mImageView: ImageView
    /**
     * The pending delayed recheck. At most one is kept, because each new schedule, stopUrgentUi
     * and onDestroy cancel the previous one.
     */
    var recheckTask: FunctionTask? = null
    var systemUiListener: SystemUiListener? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logWarning("ActivityUrgent", null, "onCreate", null)
        }

        setContentView(R.layout.activity_urgent)
        mVideoView = this.findViewById<DorsazoVideoView>(R.id.videoView)!!
        mImageView = this.findViewById<ImageView>(R.id.imageView)!!
        val configListener = screenListener
        screenManager.configListeners.add(configListener)
        // Dispatches the current merged config right away, so content is chosen without waiting
        // for the next config change.
        configListener.dispatch(screenManager.mergedConfig)
    }

    public override fun onDestroy() {
        super.onDestroy()
        ThreadGuard.check()
        // Removing the listener keeps the screen manager from dispatching into a destroyed
        // activity. The pending recheck is cancelled for the same reason.
        screenManager.configListeners.remove(screenListener)
        recheckTask?.cancel()
        recheckTask = null
    }

    public override fun onResume() {
        super.onResume()
        // keyPressed only covers key sequences seen during the current foreground period.
        keyPressed = false
        hideSystemUi()
    }

    fun hideSystemUi() {
        val decorView: View = window.decorView
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The visibility listener is created and attached once per activity. Later calls from
        // onResume only reapply the flags.
        if (systemUiListener == null) {
            systemUiListener = SystemUiListener(this, 1)
            decorView.setOnSystemUiVisibilityChangeListener(systemUiListener)
        }
    }

    fun applyConfig(config: ConfigInfo?) {
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logWarning("ActivityUrgent", null, "checkConfig...", null)
        }
        if (config == null) {
            return
        }
        val urgentPlayFlag: JSONObject? = config.get("urgent_play_flag")
        val defaultPlay: JSONObject? = config.get("default_play")
        // Playback needs urgent_play_flag.enable to equal 1. A missing object or any other value,
        // including a missing enable key read as 0, finishes the activity.
        if (urgentPlayFlag == null || urgentPlayFlag.optInt("enable") != 1) {
            val message: String = "urgent: $urgentPlayFlag, content:$defaultPlay"
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logWarning("ActivityUrgent", null, message, null)
            }
            stopUrgentUi("disabled")
            return
        }
        // Checked after the disabled case, so a finishing activity does not start loading content.
        if (isFinishing || isDestroyed) {
            return
        }
        val screenInfo = screenManager.getScreenInfo()
        if (screenInfo == null) {
            stopUrgentUi("screen-info")
            return
        }
        val orientation: Int = screenInfo.orientation
        var videoUrl: String? = null
        // Orientation 2 or 4 reads urgent_play_url_v, and 1 or 3 reads urgent_play_url_h. Any
        // other value, or a missing default_play, leaves videoUrl null and falls through to the
        // standby video.
        when (orientation) {
            2, 4 -> videoUrl =
                defaultPlay?.optString("urgent_play_url_v", null)
            1, 3 -> videoUrl =
                defaultPlay?.optString("urgent_play_url_h", null)
            else -> {}
        }

        // Single-pass block: its only break leaves on a null or empty URL, and every path inside
        // the try returns. So the standby code below runs only when no urgent URL is configured.
        do {
            if (videoUrl == null || videoUrl.length == 0) {
                break
            }
            var pfd: ParcelFileDescriptor? = null
            try {
                pfd = UrgentManager.instance.openUrgentFile(videoUrl)
                // When there is no file yet, the activity is not finished. Instead a recheck is
                // posted 10000 ms later on the main scope, replacing any earlier one, and the
                // current content stays as it is.
                if (pfd == null) {
                    recheckTask?.cancel()
                    val mainScope = AppGlobals.getMainScope()
                    val task = FunctionTask(this::recheckVideoFile)
                    mainScope.postDelayed(task, 10000L)
                    recheckTask = task
                    return
                }
                val options: BitmapFactory.Options = BitmapFactory.Options()
                // Reads only the header. For data BitmapFactory cannot decode, the bounds stay at
                // -1, which sends the file to the video branch.
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, options)
                val imageWidth: Int = options.outWidth
                // Images up to 4096 in each dimension are shown. For example, 1920x1080 becomes an
                // image, while 5000x100 finishes with reason urgent-image-too-big-5000x100.
                if (imageWidth <= 4096) {
                    val imageHeight: Int = options.outHeight
                    if (imageHeight <= 4096) {
                        if (imageWidth > 0 && imageHeight > 0) {
                            if (ParcelDecoder.hasLogger()) {
                                ParcelDecoder.logWarning(
                                    "ActivityUrgent",
                                    null,
                                    "showServerContent show image: ${imageWidth}x$imageHeight",
                                    null
                                )
                            }
                            mVideoView.setVisibility(View.INVISIBLE)
                            mImageView.setVisibility(View.VISIBLE)
                            mImageView.setImageBitmap(
                                BitmapFactory.decodeFileDescriptor(
                                    pfd.getFileDescriptor()
                                )
                            )
                        } else {
                            if (ParcelDecoder.hasLogger()) {
                                ParcelDecoder.logWarning(
                                    "ActivityUrgent",
                                    null,
                                    "showServerContent try open as video...",
                                    null
                                )
                            }
                            mImageView.setVisibility(View.INVISIBLE)
                            mVideoView.setVisibility(View.VISIBLE)
                            mVideoView.useDefaultMeasure = true
                            mVideoView.rotated = true
                            // The URL with a pfd: prefix becomes the video view's data source. The
                            // descriptor opened here is closed right after openVideo.
                            mVideoView.dataSource = "pfd:$videoUrl"
                            mVideoView.restartOnPrepare = true
                            mVideoView.openVideo()
                        }
                        pfd.close()
                        return
                    }
                }
                stopUrgentUi("urgent-image-too-big-${imageWidth}x${options.outHeight}")
                pfd.close()
                return
            } catch (e: Throwable) {
                // Closing is wrapped so that a failure there cannot skip finishing the activity.
                runCatching { pfd?.close() }
                stopUrgentUi("open-urgent-failed")
                return
            }
            break
        } while (true)

        // otherwise show the default standby video
        val standbyInfo = screenManager.getScreenInfo()
        if (standbyInfo == null) {
            stopUrgentUi("standby-no-screen-info")
            return
        }
        // Orientation 1 or 3 counts as landscape. supportRotate picks between the two portrait
        // file names.
        val landscape = standbyInfo.orientation == 1 || standbyInfo.orientation == 3
        val rot: Boolean = standbyInfo.supportRotate
        val pm: PackageVerifier = PackageVerifier.instance
        // A lastUpdateTime of -1 triggers a refresh first. A value of -2 leaves stubNames null, so
        // only the /system/media files are considered.
        if (pm.lastUpdateTime == -1L) {
            pm.refresh()
        }
        var stubNames: HashSet<String>? = null
        if (pm.lastUpdateTime != -2L) {
            @Suppress("UNCHECKED_CAST")
            stubNames = pm.stubNames as HashSet<String>
            // When the stub set contains sample.dev.stub.check, its contents are replaced by the
            // file names at the asset root of com.dorsazo.custom. If that package cannot be
            // opened, the set stays empty and the system files are used.
            if (stubNames.contains("sample.dev.stub.check")) {
                stubNames.clear()
                // check via assets...
                try {
                    val context: Context = AppGlobals.getAppContext()
                    val ctx: Context = context.createPackageContext("com.dorsazo.custom", 0)
                    val assets: Array<String>? = ctx.getAssets().list("")
                    if (assets != null) {
                        stubNames.addAll(Arrays.asList(*assets))
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
        // Stays in effect for landscape when no custom asset matches.
        var videoFile = "/system/media/dorsazo-default.mp4"
        if (stubNames != null && !stubNames.isEmpty()) {
            if (landscape) {
                if (stubNames.contains("dorsazo-default.mp4")) {
                    videoFile = "assets://com.dorsazo.custom/dorsazo-default.mp4"
                }
            } else {
                if (rot) {
                    if (stubNames.contains("dorsazo-default-v.mp4")) {
                        videoFile = "assets://com.dorsazo.custom/dorsazo-default-v.mp4"
                    } else {
                        videoFile = "/system/media/dorsazo-default-v.mp4"
                    }
                } else {
                    if (stubNames.contains("dorsazo-default-v-r.mp4")) {
                        videoFile = "assets://com.dorsazo.custom/dorsazo-default-v-r.mp4"
                    } else {
                        videoFile = "/system/media/dorsazo-default-v-r.mp4"
                    }
                }
            }
        } else {
            if (landscape) {
                videoFile = "/system/media/dorsazo-default.mp4"
            } else {
                if (rot) {
                    videoFile = "/system/media/dorsazo-default-v.mp4"
                } else {
                    videoFile = "/system/media/dorsazo-default-v-r.mp4"
                }
            }
        }
        // Asset URLs are passed on without a check. System paths must exist on disk, otherwise the
        // activity finishes with reason standby-no-video.
        if (videoFile.startsWith("assets://") || File(videoFile).exists()) {
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logWarning(
                    "ActivityUrgent",
                    null,
                    "showSystemStandbyContent show video: $videoFile",
                    null
                )
            }
            mImageView.setVisibility(View.INVISIBLE)
            mVideoView.setVisibility(View.VISIBLE)
            mVideoView.useDefaultMeasure = true
            mVideoView.rotated = true
            mVideoView.dataSource = videoFile
            mVideoView.restartOnPrepare = true
            mVideoView.openVideo()
        } else {
            stopUrgentUi("standby-no-video")
        }
    }

    fun stopUrgentUi(stopReason: String) {
        val logContent: String = "stopUrgentUi by '$stopReason'..."
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logWarning("ActivityUrgent", null, logContent, null)
        }
        // Must be set before finish(), so the onStop that follows does not queue StabilizeTask.
        stopped = true

        // stop the pending recheck
        recheckTask?.cancel()
        recheckTask = null

        // destroy self
        finish()
    }

    private fun recheckVideoFile() {
        // Cleared first because this task is the one that just ran. It then dispatches the latest
        // merged config through screenListener, as onCreate does.
        recheckTask = null
        screenListener.dispatch(screenManager.mergedConfig)
    }

    public override fun onStop() {
        super.onStop()
        val stopped: Boolean = stopped
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logWarning(
                "ActivityUrgent",
                null,
                "may be restart urgent ui: " + !stopped,
                null
            )
        }
        // Queues StabilizeTask(3) through ValbeRenClient only when the activity was hidden without
        // stopUrgentUi and without a handled key sequence. The log calls this a possible restart
        // of the urgent UI.
        if (!stopped) {
            if (!keyPressed) {
                ValbeRenClient.runWhenConnected(StabilizeTask(3))
            }
        }
    }

    override fun onBackPressed() {
        // do not respond the back
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // super.dispatchKeyEvent still runs, so a consumed sequence only changes what onStop does.
        if (KeySequenceHandler.INSTANCE.handleKeyEvent(event)) {
            keyPressed = true
        }
        return super.dispatchKeyEvent(event)
    }

    companion object {
        const val ZERO = 0
    }
}
