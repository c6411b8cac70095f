/*
 * A function object that, when invoked, runs a screenshot through the scheduler's ConsoleRouter2
 * for the holder's consoleId and returns its result; mode does not change what runs.
 */
package app.screen3

import app.console.ConsoleRouter2
import app.shell.LogSender

class ConsoleIdSupplier(val consoleHolder: LogSender, val mode: Int) : () -> Any? {
    override fun invoke(): Any? {
        when (mode) {
            0 -> {
                return (ConsoleRouter2.scheduler.value as ConsoleRouter2).runScreenshot(consoleHolder.consoleId)
            }

            else -> {
                return (ConsoleRouter2.scheduler.value as ConsoleRouter2).runScreenshot(consoleHolder.consoleId)
            }
        }
    }
}
