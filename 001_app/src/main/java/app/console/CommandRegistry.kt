package app.console

/** The console side's name for the registry of shell domains. */
typealias CommandRegistry = app.command.CommandRegistry
