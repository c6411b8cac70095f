package shell

/** The shells of ServerApp ("default", "dev") are shell domains. */
typealias Shell = app.shell.ShellDomain
