package app.shell

/**
 * The other name some commands give the reply side of a command run.
 */
typealias RunContext = LogSender
