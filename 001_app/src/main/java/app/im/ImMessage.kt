package app.im

import android.os.SystemClock

class ImMessage(
    val from: String,
    val message: String
) {
    val timestamp = SystemClock.elapsedRealtime()
}
