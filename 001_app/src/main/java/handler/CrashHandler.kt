package handler

import app.binding.ParcelDecoder
import shared.CompanionGroup

/**
 * The default uncaught-exception handler of every process: the crash is logged with the env of
 * the crash config, handed to the crash reporter's listener, then to the handler that was there
 * before, which ends the process.
 */
class CrashHandler : Thread.UncaughtExceptionHandler {
    private val previous: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(t: Thread, e: Throwable) {
        val reporter = CompanionGroup.crashReporter()
        val env = synchronized(reporter) { reporter.config?.env }
        ParcelDecoder.logError("crash", e, "uncaught in ${t.name}, env: $env", null)
        (reporter.listener as? Thread.UncaughtExceptionHandler)?.uncaughtException(t, e)
        previous?.uncaughtException(t, e)
    }
}
