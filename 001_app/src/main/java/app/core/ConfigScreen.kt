package app.core

import com.dorsazo.server.ServerApp

/**
 * The developer switch the debug binder module ("debug", ShellService) is served behind:
 * instance is non-null only while the server runs with debug logging on ("sample.dev.log",
 * ServerApp.updateLogConfig).
 */
object ConfigScreen {
    @JvmStatic
    val instance: ConfigScreen?
        get() = if (ServerApp.debugLogEnabled) this else null
}
