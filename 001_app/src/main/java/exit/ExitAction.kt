package exit

import android.os.Process
import app.binding.ParcelDecoder

/** Ends this process; kind says why (8: no network permission). */
class ExitAction(@JvmField val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        ParcelDecoder.logWarning("app", null, "exit process, reason: $kind", null)
        Process.killProcess(Process.myPid())
        return null
    }
}
