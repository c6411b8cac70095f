package app.console

import android.os.ConditionVariable
import app.shell.LogSender
import ipc.PairDevice

/**
 * One adb wireless pairing as a console waits for it: the pairing port arrives first (result,
 * then done opens), the paired device last (finishPair). The console, when given, is told both.
 */
class PairCmd(@JvmField val context: LogSender?) {
    @JvmField
    @Volatile
    var result = 0

    @JvmField
    val done = ConditionVariable()

    @JvmField
    @Volatile
    var device: PairDevice? = null

    @JvmField
    val finished = ConditionVariable()

    /** The pairing port, or null when none came within timeoutMs. */
    fun waitPort(timeoutMs: Long): Int? = if (done.block(timeoutMs)) result else null

    /** The paired device, or null when pairing failed or timed out. */
    fun waitDevice(timeoutMs: Long): PairDevice? = if (finished.block(timeoutMs)) device else null

    fun finishPair(device: PairDevice?) {
        this.device = device
        finished.open()
        val c = context ?: return
        if (device == null) c.error("Pair failed") else c.info("Paired: $device")
    }

    /** The same outcome, reported from the screen side. */
    fun finishPair2(device: PairDevice?) = finishPair(device)
}
