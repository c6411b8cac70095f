package app.client

import app.pkg2.EventListener
import dorsazo.client.DorsazoServerClient
import dorsazo.client.ModuleConnector

/**
 * The screen client's view of the server connection (dorsazo.client.DorsazoServerClient): whether
 * the installed server is too old for the IPC modules, and the registration of a module.
 */
class ServerClient private constructor(val server: DorsazoServerClient) {
    /** True when the server can't serve the IPC modules, so the in-process ones are used. */
    fun isOutdated(): Boolean = server.isOutdated

    /** The module gets the server's binder now when bound, else once the server connects. */
    fun register(connector: ModuleConnector) = server.registerModule(connector)

    companion object {
        private val instance: ServerClient by lazy { ServerClient(DorsazoServerClient.instance) }

        @JvmStatic
        fun get(): ServerClient = instance

        /**
         * Runs [block] once the server connection has settled (any state but disconnected or
         * connecting): at once when it already has, else on the first such state change.
         */
        @JvmStatic
        fun whenReady(block: () -> Unit) {
            val server = instance.server
            val state = server.getState()
            if (state != 1 && state != 2) {
                block()
                return
            }
            server.addListener(object : EventListener {
                var done = false
                override fun onChanged(state: Int) {
                    if (done || state == 1 || state == 2) return
                    done = true
                    block()
                }
            })
        }
    }
}
