package app.shared

/** The registry of shell domains, as modules that add their commands late name it. */
typealias Schedule = app.command.CommandRegistry
