package app.console

/** A command run as the code that reports its outcome sees it: a line to send back. */
typealias CommandSession = app.shell.LogSender
