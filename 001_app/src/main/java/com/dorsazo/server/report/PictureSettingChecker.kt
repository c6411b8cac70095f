/*
 * A function object whose action depends on kind. Kind 0 treats its argument as a SQLite
 * connection and returns the result of an event-state query. Any other kind applies a picture
 * setting named settingName with value index to the display and returns whether the setter
 * succeeded.
 */
package com.dorsazo.server.report

import android.os.Build
import android.os.RemoteException
import androidx.sqlite.SQLiteConnection
import app.console.AmlControlCmd

class PictureSettingChecker(private val settingName: String,
                            private val index: Int,
                            private val kind: Int)
  : (Any?) -> Any? {

  override fun invoke(any: Any?): Any? {
    return if (kind == 0) {
      // With kind 0 the argument must be a SQLiteConnection, or the cast throws
      // ClassCastException.
      ReportManager_EventDao_Impl.queryEventStates(settingName, index, any as SQLiteConnection)
    } else {
      val model = Build.MODEL
      // An unlisted model throws RemoteException before the manager is used.
      if (model !in AmlControlCmd.SUPPORTED_MODELS) {
        throw RemoteException("Unsupported model: $model")
      }
      val pc = AmlControlCmd.sLazyManager.value
      // A setter result counts as success when it is non-negative, so -1 gives false.
      val eq = fun(v: Int) = v >= 0
      // Short and long names reach the same setter; an unknown name returns false without calling
      // any setter.
      when (settingName) {
        "bri", "brightness" -> eq(pc.setBrightness(index))
        "r", "red" -> eq(pc.setRedGain(index))
        "g", "green" -> eq(pc.setGreenGain(index))
        "b", "blue" -> eq(pc.setBlueGain(index))
        "hue" -> eq(pc.setHue(index))
        "sat", "saturation" -> eq(pc.setSaturation(index))
        "sha", "sharpness" -> eq(pc.setSharpness(index))
        "con", "contrast" -> eq(pc.setContrast(index))
        "bac", "backlight" -> eq(pc.setBacklight(index))
        else -> false
      }
    }
  }
}
