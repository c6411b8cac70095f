package monitor

import android.app.Activity
import android.view.View

/**
 * Keeps a full-screen activity full-screen: when the system bars come back (the FULLSCREEN flag
 * cleared), the immersive flags are set again. kind 0 is ActivityError, 1 ActivityUrgent.
 */
class VisibilityListener(val activity: Activity, val kind: Int) : View.OnSystemUiVisibilityChangeListener {
    override fun onSystemUiVisibilityChange(visibility: Int) {
        if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0) return
        activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }
}

typealias SystemUiListener = VisibilityListener
