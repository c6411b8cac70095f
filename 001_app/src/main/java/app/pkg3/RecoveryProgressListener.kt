/*
 * Throttles RecoverySystem verification progress for two kinds of job, chosen by `model`.
 * timeHolder keeps the last report time in uptime milliseconds and is shared with the caller. For
 * model 0, a PackageInstaller gets "verify-<progress>" posted to installProgress on the main scope
 * at most once per 5 s. If that installer has already finished, an IOException("cancel") is thrown
 * out of the callback. For any other model, a RomUpgradeJob that is not aborted logs "verify: N%"
 * at most once per 3 s.
 */
package app.pkg3

import android.os.RecoverySystem
import android.os.SystemClock
import app.job.FunctionArgTask
import app.runtime.AppGlobals
import app.console.PackageInstaller as RomUpgradeJob
import kotlin.jvm.internal.Ref
import java.io.IOException

class RecoveryProgressListener(
    @JvmField val timeHolder: Ref.LongRef,
    @JvmField val target: Any,
    @JvmField val model: Int,
) : RecoverySystem.ProgressListener {
    override fun onProgress(progress: Int) {
        when (model) {
            0 -> {
                val now = SystemClock.uptimeMillis()
                // Example: last report at 10000 ms, so a call at 14000 is skipped and one at 15001
                // is reported.
                if (now - timeHolder.element > 5000) {
                    val task = target as PackageInstaller
                    if (task.isFinished) {
                        throw IOException("cancel")
                    }
                    timeHolder.element = now
                    AppGlobals.getMainScope().post(
                        FunctionArgTask(
                            task::installProgress,
                            "verify-$progress",
                        ),
                    )
                }
            }
            else -> {
                val now = SystemClock.uptimeMillis()
                if (now - timeHolder.element > 3000) {
                    val task = target as RomUpgradeJob
                    if (task.abortReason == null) {
                        timeHolder.element = now
                        task.context.info("verify: $progress%")
                    }
                }
            }
        }
    }
}
