/*
 * Full-screen, immersive error screen in the server process that shows an error code and the
 * device's ID and SID. It listens to ScreenManager for config and screen changes from onCreate to
 * onDestroy, and the error_show_info config decides whether it stays up or finishes. When it stops
 * without having finished itself, with no handled key sequence and with no whitelisted package on
 * top, it hands a StabilizeTask to ValbeRenClient. Back presses are ignored.
 */
package com.dorsazo.server.monitor

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import adb.ActivityManagerHolder
import adb.ValbeRenClient
import app.binding.ParcelDecoder
import app.core.BackgroundTask
import app.core.ConfigDispatcher
import app.core.StabilizeTask
import app.media.KeySequenceHandler
import app.pkg2.AppUtils
import app.screen3.ScreenManager
import app.screen2.ScreenEventDispatcher
import com.dorsazo.data.ConfigInfo
import com.dorsazo.server.R
import monitor.VisibilityListener

class ActivityError : Activity() {

  /**
   * Set only by stopErrorUi, so a screen closed by config does not trigger the task in onStop.
   */
  private var stopped = false
  /**
   * True once KeySequenceHandler accepts a key; cleared on every onResume.
   */
  private var keyPressed = false
  private var visibilityListener: VisibilityListener? = null
  private lateinit var mTxtErrorCode: TextView
  private lateinit var mTxtExtraInfo: TextView

  private val screenManager: ScreenManager
  private val screenListener: ConfigDispatcher
  private val restartListener: ScreenEventDispatcher

  init {
    // The server's own screen manager: this screen runs in the server process, where the
    // client-side ScreenClient refuses to start.
    screenManager = ScreenManager.get()
    screenListener = ConfigDispatcher(1, this)
    restartListener = ScreenEventDispatcher(3, this)
  }

  /**
   * A null config leaves the screen unchanged. An enable value of 1 keeps the screen and shows the
   * code, while a missing object or any other value finishes it with reason "disabled".
   */
  fun applyConfig(config: ConfigInfo?) {
    if (ParcelDecoder.isLogEnabled()) {
      ParcelDecoder.log(TAG, null, "checkConfig...", null)
    }
    if (config == null) {
      return
    }
    val o = config["error_show_info"]
    if (o?.optInt("enable") == 1) {
      // A finishing or destroyed screen is left alone.
      if (isFinishing || isDestroyed) {
        return
      }
      val msg = o.optString("msg")
      val code = o.optInt("code")
      // An enabled entry with an empty msg still closes the screen.
      if (msg.isEmpty()) {
        stopErrorUi("no-error-content")
        return
      }
      mTxtErrorCode.text = "ErrorCode: $code"
      if (ParcelDecoder.isLogEnabled()) {
        ParcelDecoder.log(TAG, null, "checkConfig show error: $msg", null)
      }
      return
    }
    if (ParcelDecoder.isLogEnabled()) {
      ParcelDecoder.log(TAG, null, "error: $o", null)
    }
    stopErrorUi("disabled")
  }

  private fun stopErrorUi(reason: String) {
    if (ParcelDecoder.isLogEnabled()) {
      ParcelDecoder.log(TAG, null, "stopErrorUi by '" + reason + "'...", null)
    }
    stopped = true
    finish()
  }

  /** The screen changed: show its ID/SID again. */
  fun updateWhiteList() = showDeviceInfo()

  fun showDeviceInfo() {
    // Nothing is shown until ScreenManager has screen info.
    val item = screenManager.screenInfo ?: return
    mTxtExtraInfo.text = "ID: ${item.id}\nSID: ${item.shopId}"
  }

  private fun hideSystemUi() {
    val decorView = window.decorView
    val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
        or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    decorView.systemUiVisibility = uiOptions
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    if (visibilityListener == null) {
      // Created only once, so repeated onResume calls do not register more listeners.
      visibilityListener = VisibilityListener(this, 0)
      decorView.setOnSystemUiVisibilityChangeListener(visibilityListener)
    }
  }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    // Key events still reach the base class whether or not the handler accepted them.
    if (KeySequenceHandler.INSTANCE.handleKeyEvent(event)) {
      keyPressed = true
    }
    return super.dispatchKeyEvent(event)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (ParcelDecoder.isLogEnabled()) {
      ParcelDecoder.log(TAG, null, "onCreate", null)
    }
    setContentView(R.layout.activity_error)
    mTxtErrorCode = findViewById<TextView>(R.id.error_code)!!
    mTxtExtraInfo = findViewById<TextView>(R.id.error_extra_info)!!
    // The listener is registered and then fed the current merged config at once, so the screen
    // reflects config that already exists instead of waiting for the next change. The text views
    // are looked up before this.
    screenManager.configListeners.add(screenListener)
    screenListener.dispatch(screenManager.mergedConfig)
    AppUtils.assertMainThread()
    screenManager.screenListeners.add(restartListener)
    showDeviceInfo()
  }

  override fun onDestroy() {
    super.onDestroy()
    AppUtils.assertMainThread()
    // Removes both listeners added in onCreate.
    screenManager.configListeners.remove(screenListener)
    AppUtils.assertMainThread()
    screenManager.screenListeners.remove(restartListener)
  }

  override fun onBackPressed() {
    // ignore
  }

  override fun onResume() {
    super.onResume()
    keyPressed = false
    hideSystemUi()
  }

  override fun onStop() {
    super.onStop()
    val manager = ActivityManagerHolder.getInstance()
    // Stays empty when there are no running tasks or no top activity, and an empty name matches no
    // whitelisted package.
    var topPkg = ""
    val tasks = manager.runningTasks
    if (tasks != null && !tasks.isEmpty()) {
      val task = tasks[0]
      val name = task.topActivity
      if (name != null) {
        topPkg = name.packageName ?: ""
      }
    }
    if (ParcelDecoder.isLogEnabled()) {
      ParcelDecoder.log(TAG, null, "may be restart error ui: " + !stopped + ", topPkg: " + topPkg, null)
    }
    // For example, with "com.dorsazo.settings" on top the method returns here without running the
    // task.
    if (topPkg in whiteListPkgs) {
      if (ParcelDecoder.isLogEnabled()) {
        ParcelDecoder.log(TAG, null, "white list pkg: " + topPkg + " opened...", null)
      }
      return
    }
    if (!stopped && !keyPressed) {
      ValbeRenClient.runWhenConnected(StabilizeTask(2))
    }
  }

  companion object {

    private const val TAG = "ActivityError"

    private val whiteListPkgs = arrayOf(
      "com.dorsazo.settings")
  }

}
