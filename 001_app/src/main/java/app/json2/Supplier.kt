package app.json2

import android.os.Build
import app.screen3.ScreenEditScheduler
import app.screen3.ScreenStateManager

/**
 * Initializer of a lazily created value, picked by kind (the callers wrap it in lazy):
 * 6 whether this hardware model is one the model rotator handles, 7 the ScreenStateManager
 * instance, 8 the ScreenEditScheduler instance.
 */
class Supplier(val kind: Int) : () -> Any {
    override fun invoke(): Any =
        when (kind) {
            6 -> Build.MODEL in arrayOf("p212", "st-p212-01", "st-s912-01")
            7 -> ScreenStateManager()
            8 -> ScreenEditScheduler()
            else -> throw IllegalArgumentException("unknown supplier kind $kind")
        }
}
