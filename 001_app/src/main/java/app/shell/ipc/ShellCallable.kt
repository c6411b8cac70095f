package app.shell.ipc

/** A console as a command runner sees it: where the replies of a run go. */
typealias ShellCallable = ShellHandler
